/*
 * Holds one entry or reader: its type, id and ACU id, the auth ids and camera ids lists, display
 * text and colour, range and permission flags. Only name and isInRange are non-final, so they can
 * change after construction. Both lists are stored as the references passed in.
 */
package com.norvevik.mobileaccesscore;

import java.util.ArrayList;

/**
 * An entry or reader the user can act on. The three flags are false for readers and for entries
 * of a group.
 */
public class OpenpathItem {
    public final String type;
    public final int id;
    public final int acuId;
    public final ArrayList<Integer> authIds;
    public String name;
    public final String description;
    public boolean isInRange;
    public final String color;
    public final boolean canUnlock;
    public final boolean canRevert;
    public final boolean canOverride;
    /**
     * A raw ArrayList, so its element type is not fixed here and readers must cast each element.
     */
    public final ArrayList cameraIds;

    public OpenpathItem(String type, int id, int acuId, ArrayList<Integer> authIds, String name, String description,
                        boolean isInRange, String color, boolean canUnlock, boolean canRevert, boolean canOverride,
                        ArrayList cameraIds) {
        this.type = type;
        this.id = id;
        this.acuId = acuId;
        this.authIds = authIds;
        this.name = name;
        this.description = description;
        this.isInRange = isInRange;
        this.color = color;
        this.canUnlock = canUnlock;
        this.canRevert = canRevert;
        this.canOverride = canOverride;
        this.cameraIds = cameraIds;
    }
}
