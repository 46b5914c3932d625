package com.norvevik.mobileaccesscore;

/**
 * An item in the order the app shows it; a group holds its items in subItems.
 */
public class OpenpathOrderingItem {
    public final int id;
    public final String type;

    public OpenpathOrderingItem(int id, String type) {
        this.id = id;
        this.type = type;
    }
    public final java.util.ArrayList<OpenpathOrderingItem> subItems = new java.util.ArrayList<>();
}
