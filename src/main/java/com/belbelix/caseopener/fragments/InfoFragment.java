/*
 * Shows the info screen: onCreateView inflates the layout, then onViewCreated logs the GET_INFO
 * action and fills the version line with the versionName that the package manager reports for this
 * app.
 */
package com.belbelix.caseopener.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.fragments.base.BaseFragment;
import com.belbelix.caseopener.utils.LogHelper;

/**
 * The INFO screen: the game's name, its version and how to play.
 */
public class InfoFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Logged each time the view is created, so coming back to the screen after its view was
        // destroyed logs again.
        LogHelper.LogAction("GET_INFO");
        TextView version = view.findViewById(R.id.info_version);
        try {
            // The fragment is attached while onViewCreated runs, so getActivity() gives the host
            // activity here.
            String versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
            // versionName fills the format argument of the info_version string.
            version.setText(getString(R.string.info_version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // The version line stays empty.
            Log.e(TAG, "version not found", e);
        }
    }
}
