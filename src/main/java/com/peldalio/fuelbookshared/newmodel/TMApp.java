/*
 * Read-only data holder for one app's settings: identifier, name, API key, white-label and
 * filterable flags, partner portal code, support email fields, directory titles and welcome image
 * URL. The fields have no setters here and are exposed only through getters. Two apps are equal
 * when their ids from KHLoudBaseObject match.
 */
package com.peldalio.fuelbookshared.newmodel;

import net.midario.thunderkhloud.lightning.model.KHLoudBaseObject;

public class TMApp extends KHLoudBaseObject {
    private String appIdentifier;
    private String name;
    private String apiKey;
    private boolean isWhiteLabel;
    private String partnerWebPortalCode;
    private String supportEmailTo;
    private String supportEmailSubject;
    private String supportEmailMessage;
    private String directoryTitle;
    private String directorySubtitle;
    private String stringURLForWelcomeImage;
    private boolean isFilterable;

    public String getAppIdentifier() {
        return appIdentifier;
    }

    public String getName() {
        return name;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getDirectorySubtitle() {
        return directorySubtitle;
    }

    public String getDirectoryTitle() {
        return directoryTitle;
    }

    public boolean isFilterable() {
        return isFilterable;
    }

    public boolean isWhiteLabel() {
        return isWhiteLabel;
    }

    public String getPartnerWebPortalCode() {
        return partnerWebPortalCode;
    }

    public String getSupportEmailTo() {
        return supportEmailTo;
    }

    public String getSupportEmailSubject() {
        return supportEmailSubject;
    }

    public String getSupportEmailMessage() {
        return supportEmailMessage;
    }

    public String getStringURLForWelcomeImage() {
        return stringURLForWelcomeImage;
    }

    /**
     * Compares only getId(), so two apps with the same id but different settings count as equal;
     * null or any other type gives false.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof TMApp)) {
            return false;
        }
        TMApp app = (TMApp)o;
        boolean isEqual = app.getId() == getId();
        return isEqual;
    }

    /**
     * Supplies no display name; getName holds the app's name.
     */
    @Override
    public String getDisplayName() {
        return null;
    }
}
