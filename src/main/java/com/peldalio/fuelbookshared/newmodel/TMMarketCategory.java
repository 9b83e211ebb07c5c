/*
 * A named market category read from JSON; its display name is its name, and equality compares only
 * base-object ids.
 */
package com.peldalio.fuelbookshared.newmodel;

import net.midario.thunderkhloud.lightning.model.KHLoudBaseObject;

public class TMMarketCategory extends KHLoudBaseObject {
    // <editor-fold desc="Properties">
    private String name;
    // </editor-fold>

    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return this.name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof TMMarketCategory && ((TMMarketCategory)obj).getId() == this.getId();
    }
}
