package com.telredex.ownadslib.model;

/**
 * One advertised app. imagePath is the name of its icon file in the app's private files.
 */
public class AdAppInfo {
    public String packageId;
    public String appName;
    public String imagePath;

    public AdAppInfo(String packageId, String appName, String imagePath) {
        this.packageId = packageId;
        this.appName = appName;
        this.imagePath = imagePath;
    }

    /**
     * The JSON shape of an app in the repository; icon is the file name of its image.
     */
    public static class AdAppInfoView {
        public String icon;
        public String package_id;
        public String app_name;

        /**
         * The icon is saved under its own name, so that name is the image path.
         */
        public AdAppInfo getModel() {
            return new AdAppInfo(package_id, app_name, icon);
        }
    }
}
