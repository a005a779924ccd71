/*
 * Offers the choice between a Bluetooth exchange and one through Google Play services, and
 * replaces the container with the matching fragment.
 */
package com.belbelix.caseopener.fragments.exchange;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.fragments.base.BaseFragment;

public class ChoiceExchangeTypeFragment extends BaseFragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_choice_exchange_type, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.button_bluetooth).setOnClickListener(this);
        view.findViewById(R.id.button_google_play_services).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Every click first puts the menu button into its back state when the parent is
        // MainMenuActivity, before the id is checked.
        if (getParent() instanceof MainMenuActivity) {
            ((MainMenuActivity)getParent()).setMenuButtonState(MainMenuActivity.MENU_BUTTON_STATE_BACK);
        }
        BaseFragment fragment = null;
        switch (view.getId()) {

            case R.id.button_bluetooth:
                fragment = new BluetoothConnectFragment();
                break;

            case R.id.button_google_play_services:
                fragment = new GooglePlayExchangeFragment();
                break;

            // Any other view id leaves the current fragment in place.
            default:
                return;
        }
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }
}
