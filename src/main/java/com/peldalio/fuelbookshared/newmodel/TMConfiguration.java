/*
 * Read-only holder for app-wide configuration values: a support phone number and the settings for
 * mobile links, namely the store IDs, link domain, URL scheme and title. Fields are exposed only
 * through getters, with no setters in this class.
 */
package com.peldalio.fuelbookshared.newmodel;

import net.midario.thunderkhloud.lightning.model.KHLoudBaseObject;

public class TMConfiguration extends KHLoudBaseObject {
    private String goodyearPhoneNumber;
    private String mobileLinkAppStoreID;
    private String mobileLinkDomain;
    private String mobileLinkPlayStoreID;
    private String mobileLinkUrlScheme;
    private String mobileLinkTitle;

    public String getGoodyearPhoneNumber() {
        return goodyearPhoneNumber;
    }

    public String getMobileLinkAppStoreID() {
        return mobileLinkAppStoreID;
    }

    public String getMobileLinkDomain() {
        return mobileLinkDomain;
    }

    public String getMobileLinkPlayStoreID() {
        return mobileLinkPlayStoreID;
    }

    public String getMobileLinkUrlScheme() {
        return mobileLinkUrlScheme;
    }

    public String getMobileLinkTitle() {
        return mobileLinkTitle;
    }

    /**
     * Supplies no display name; this object is not meant to be shown by name.
     */
    @Override
    public String getDisplayName() {
        return null;
    }

}
