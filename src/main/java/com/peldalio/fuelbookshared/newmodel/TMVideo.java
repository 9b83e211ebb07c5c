/*
 * Holds a posted video's name, link, preview image link and post time behind read-only getters;
 * the display name returns the same value as the name.
 */
package com.peldalio.fuelbookshared.newmodel;

import java.util.Date;

import net.midario.thunderkhloud.lightning.model.KHLoudBaseObject;

/**
 * Video model object
 */
public class TMVideo extends KHLoudBaseObject {

    private String name;
    private String stringURLForImagePreview;
    private String stringURL;
    private Date timePosted;

    public String getName() {
        return name;
    }

    public String getStringURL() {
        return stringURL;
    }

    public String getStringURLForImagePreview() {
        return stringURLForImagePreview;
    }

    public Date getTimePosted() {
        return timePosted;
    }

    public String getDisplayName() {
        return name;
    }
}
