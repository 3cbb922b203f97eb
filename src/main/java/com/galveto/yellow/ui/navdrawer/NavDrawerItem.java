package com.galveto.yellow.ui.navdrawer;

/**
 * All items of the NavigationDrawer extends this interface.
 */
public interface NavDrawerItem {
    /**
     * Function will return id of current component
     *
     * @return - id of NavDrawerItem(arbitrary id, not app generated)
     */
    public int getId();
    /**
     * Function will return type of current component
     *
     * @return - type of NavDrawerItem
     */
    public int getType();

    /**
     * This function will return the title of current component.
     *
     * @return {@link String} - title of NavDrawerItem
     */
    public String getTitle();

    /**
     * This function determines whether the item is enabled or not
     *
     * @return - true if item is enabled
     */
    public boolean isEnabled();

    /**
     * Determines whether current menu item is checked
     *
     * @return - true if the item is checked, false otherwise
     */
    public boolean isChecked();
}
