package com.galveto.yellow.ui.navdrawer;

import android.widget.BaseAdapter;

/**
 * Configuration of the navigation drawer.
 */
public class NavDrawerActivityConfiguration {
    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }


    /**
     * Adapter for the drawer's list; it stays null until setAdapter is called.
     */
    private BaseAdapter  adapter;

    /**
     * List of menu items and sections
     */
    private NavDrawerItem[] items;

    /**
     * Custom width of the drawer
     */
    private int drawerWidth;

    /**
     * Icon of the drawer
     */
    private int iconRes;

    /**
     * Title of the drawer
     */
    private int titleRes;
    /**
     * divider height
     */
    private int dividerHeight;
    /**
     * The int fields of this class stay 0 until their setters run, and sectionIds stays null
     * unless it is assigned.
     */
    private int[] sectionIds;
    private int closeRes;

    private int containerId;

    public int getContainerId() {
        return containerId;
    }

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    /**
     * Returns list of menu items and sections
     *
     * @return List of {@link NavDrawerItem}s
     */
    public NavDrawerItem[] getItems() {
        // Returns the stored array itself, so changing its elements changes this configuration.
        return items;
    }

    /**
     * Returns custom width of the drawer in pixels
     *
     * @return custom width in pixels
     */
    public int getDrawerWidth() {
        return drawerWidth;
    }

    /**
     * Sets custom width of the drawer in pixels
     *
     * @param drawerWidth - custom width of the drawer in pixels
     */
    public void setDrawerWidth(int drawerWidth) {
        this.drawerWidth = drawerWidth;
    }

    /**
     * Returns drawable resource of drawer icon
     *
     * @return - drawable res
     */
    public int getIconRes() {
        return iconRes;
    }

    /**
     * Sets drawable resource of drawer icon
     */
    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    /**
     * Returns resource id of drawer title
     *
     * @return - resource id of drawer title
     */
    public int getTitleRes() {
        return titleRes;
    }

    /**
     * Sets resource id of drawer title
     */
    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    public int getCloseRes() {
        return closeRes;
    }

    public void setCloseRes(int closeRes) {
        this.closeRes = closeRes;
    }

    public int[] getSectionIds() {
        return sectionIds;
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    public void setItems(NavDrawerItem[] items) {
        // The caller's array is kept by reference and is not copied.
        this.items = items;
    }
    public void setDividerHeight(int dividerHeight) {
        this.dividerHeight = dividerHeight;
    }

    public int getDividerHeight() {
        return dividerHeight;
    }
}
