package com.talvotra.fixi.models;

/**
 * A row of the navigation drawer: its name and its icons in the normal and enabled state.
 */
public class ModelNavigationDrawer {

    private String itemName;
    private int imgResID;
    private int imgResIDEnabled;

    public ModelNavigationDrawer(String itemName, int imgResID, int imgResIDEnabled) {
        this.itemName = itemName;
        this.imgResID = imgResID;
        this.imgResIDEnabled = imgResIDEnabled;
    }

    public String getItemName() {
        return itemName;
    }

    public int getImgResID() {
        return imgResID;
    }

    public int getImgResIDEnabled() {
        return imgResIDEnabled;
    }
}
