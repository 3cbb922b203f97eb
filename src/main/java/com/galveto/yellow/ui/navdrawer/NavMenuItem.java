/*
 * A clickable drawer entry with a title, an optional drawable icon and a checked flag, built
 * through create, which resolves the icon by its drawable name. Type code 1 makes the adapter
 * render it with the menu item layout.
 */
package com.galveto.yellow.ui.navdrawer;

import android.content.Context;

public class NavMenuItem implements NavDrawerItem {
    private String title;
    private int id;
    private int iconRes;
    private boolean checked;

    /**
     * Package-private, so code outside this package obtains items through create.
     */
    NavMenuItem() {

    }

    public static NavMenuItem create(int id, String title, String iconName, boolean checked, Context context) {
        NavMenuItem item = new NavMenuItem();
        item.setId(id);
        item.setTitle(title);
        if (iconName != null)
            item.setIconRes(context.getResources().getIdentifier(iconName, "drawable", context.getPackageName()));
        item.setChecked(checked);
        return item;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getTitle() {
        return this.title;
    }

    public void setIconRes(int res) {
        this.iconRes = res;
    }

    public int getType() {
        // Selects createMenuItemView in the adapter.
        return 1;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }


    public int getIconRes() {
        return iconRes;
    }
}
