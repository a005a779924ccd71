/*
 * Lists the app entries from the own-ads repository's current ad entity, one row each with an icon
 * and a name. The list is fetched once, when the adapter is built, and handed to
 * BaseSimpleAdapter, whose getView creates a Holder for each inflated row and calls inject with
 * getItem(position).
 */
package com.belbelix.caseopener.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.caseopener.CasesApp;
import com.belbelix.caseopener.R;
import com.telredex.ownadslib.OwnAdsRepository;
import com.telredex.ownadslib.model.AdAppInfo;
import com.telredex.ownadslib.model.AdEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AdAppAdapter extends BaseSimpleAdapter<AdAppInfo> {

    public AdAppAdapter(Context context) {
        super(context, R.layout.layout_item_ad_app, getContent(context));
    }

    /**
     * This method is static because it runs inside the super call, before the instance exists. A
     * missing entity or a missing list yields an empty list, so the base class never receives
     * null.
     */
    private static List<AdAppInfo> getContent(Context context) {
        AdEntity adEntity = OwnAdsRepository.getAdEntity();

        List<AdAppInfo> adAppInfoList = null;
        if (adEntity != null) {
            adAppInfoList = adEntity.adAppInfoList;
        }
        if (adAppInfoList == null) {
            adAppInfoList = new ArrayList<>();
        }

        return adAppInfoList;
    }

    @Override
    protected Holder createHolder(View v) {
        return new Holder(v);
    }

    @Override
    public AdAppInfo getItem(int position) {
        // Any position outside the list gives null instead of an exception.
        if (getItems() != null && position >= 0 && position < getItems().size()) {
            return getItems().get(position);
        }

        return null;
    }

    private static class Holder implements BaseHolder<AdAppInfo> {
        private ImageView appIcon;
        private TextView appName;

        public Holder(View v) {
            appIcon = v.findViewById(R.id.app_image);
            appName = v.findViewById(R.id.app_name);
        }

        @Override
        public void inject(AdAppInfo item) {
            // getFileStreamPath resolves imagePath inside the app's private files directory.
            File file = CasesApp.getAppContext().getFileStreamPath(item.imagePath);
            appIcon.setImageURI(Uri.fromFile(file));
            appName.setText(item.appName);
        }
    }
}
