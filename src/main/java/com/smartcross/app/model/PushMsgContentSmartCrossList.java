/*
 * A plain holder with getters only. The field names are the JSON keys, so a parser that maps
 * fields by name fills it, and renaming a field breaks that mapping.
 */
package com.smartcross.app.model;

/**
 * A pushed cross-promotion of another app, as the push's "data" JSON carries it.
 */
public class PushMsgContentSmartCrossList {

    private int smart_cross_id;
    private String title;
    private String icon;
    private String impression_screenshot_url;
    private String referrer;
    /**
     * The package name that SmartCrossLauncher puts in the store link's id.
     */
    private String pkg_name;

    public int getSmart_cross_id() {
        return smart_cross_id;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getImpression_screenshot_url() {
        return impression_screenshot_url;
    }

    public String getReferrer() {
        return referrer;
    }

    public String getPkg_name() {
        return pkg_name;
    }
}
