/*
 * A divider item with type 3 that is never enabled or checked and has a fixed id of -1 and a null
 * title. create records whether it is doubled, and getPadding derives the padding that the adapter
 * applies around the line.
 */
package com.galveto.yellow.ui.navdrawer;

public class NavMenuSeparator implements NavDrawerItem {
    private boolean doubled;
    /**
     * -1 marks that no size was set, so getPadding falls back to 8.
     */
    int size = -1;


    public static NavDrawerItem create(boolean doubled) {
        NavMenuSeparator separator = new NavMenuSeparator();
        separator.setDoubled(doubled);
        return separator;
    }

    @Override
    public int getId() {
        return -1;
    }

    @Override
    public String getTitle() {
        return null;
    }

    public void setDoubled(boolean doubled) {
        this.doubled = doubled;
    }


    @Override
    public int getType() {
        return 3;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isChecked() {
        return false;
    }

    public boolean isDoubled() {
        return doubled;
    }

    public int getPadding() {
        // For example, the default gives 8 and doubled gives 16, while a size of 5 gives 5 or 10.
        int padding = this.size == -1 ? 8 : this.size;
        return isDoubled() ? padding * 2 : padding;
    }
}
