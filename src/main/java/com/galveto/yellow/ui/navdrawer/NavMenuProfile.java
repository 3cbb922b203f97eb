/*
 * A profile header item holding a name, email, subtitle, icon and checked flag. The private
 * constructor makes create the only way to build one, and type code 2 sends it to the adapter's
 * createProfileView, which shows the title and subtitle.
 */
package com.galveto.yellow.ui.navdrawer;

import android.content.Context;

public class NavMenuProfile implements NavDrawerItem {
    private int id;
    private int iconRes;
    private String name;
    private String subtitle;
    private String email;
    private boolean checked;

    private NavMenuProfile() {

    }

    public static NavMenuProfile create(int id, String name,String email,String subtitle, String icon, boolean checked, Context context) {
        NavMenuProfile item = new NavMenuProfile();
        item.setId(id);
        item.setName(name);
        item.setEmail(email);
        item.setSubtitle(subtitle);
        // The icon is looked up by drawable name in this app's package, and an unknown name gives
        // 0.
        item.setIconRes(context.getResources().getIdentifier(icon, "drawable", context.getPackageName()));
        item.setChecked(checked);
        return item;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public String getTitle() {
        // The name serves as the title, so the adapter's name view shows it.
        return name;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }


    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int getType() {
        // Selects createProfileView in the adapter.
        return 2;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
