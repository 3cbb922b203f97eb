/*
 * A header item with type 0, rendered by createSectionView. Because isEnabled returns false, the
 * ListView does not treat it as clickable.
 */
package com.galveto.yellow.ui.navdrawer;

public class NavMenuSection implements NavDrawerItem {
    private int id;
    private String title;
    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public String getTitle() {
        return title;
    }

    private NavMenuSection() {

    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isChecked() {
        return false;
    }
}
