package com.telredex.ownadslib.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The own ads of one app: the entity name (used in the statistics) and the apps whose icons were
 * saved.
 */
public class AdEntity {
    public String entityName;
    public ArrayList<AdAppInfo> adAppInfoList;

    public AdEntity(String entityName, ArrayList<AdAppInfo> adAppInfoList) {
        this.entityName = entityName;
        this.adAppInfoList = adAppInfoList;
    }

    /**
     * The JSON shape of an entity in the repository.
     */
    public static class AdEntityView {
        public String entity_name;
        public List<AdAppInfo.AdAppInfoView> ad_apps;
    }
}
