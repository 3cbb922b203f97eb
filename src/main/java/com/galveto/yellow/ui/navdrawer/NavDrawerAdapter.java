/*
 * Renders each drawer row by dispatching on the item's type code: 0 is a section header, 1 a menu
 * item, 2 the profile header and 3 a separator. Each create method builds a row only when the
 * ListView has none to recycle, keeps its child views in a holder stored in the row's tag, and
 * then binds the item's text on every call. The profile row also starts a background task that
 * loads a cached picture from external storage, downloading it first if it is absent, and then
 * sets the picture and a blurred backdrop on the main thread. Clickability comes from each item's
 * isEnabled.
 */
package com.galveto.yellow.ui.navdrawer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sromku.simple.fb.SimpleFacebook;
import com.galveto.yellow.R;
import com.galveto.yellow.helperclasses.SharedPreferencesManager;
import com.galveto.yellow.ui.widget.Fastblur;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.Utility;

import java.io.File;

/**
 * The adapter for all items in the NavigationDrawer's ListView.
 */
public class NavDrawerAdapter extends ArrayAdapter<NavDrawerItem> {


    /**
     * Holders cache child views in the row's tag so that a recycled row skips findViewById.
     */
    static class NavMenuSectionHolder {
        TextView title;
    }

    static class NavMenuItemHolder {
        TextView title;
        ImageView icon;
    }

    /**
     * The background field is the container that receives the blurred copy of the profile picture.
     */
    static class NavMenuProfileHolder {
        TextView name;
        TextView subtitle;
        ImageView picture;
        RelativeLayout background;
    }

    /**
     * Kept so that createProfileView can cast it to Activity for the login check.
     */
    private LayoutInflater inflater;
    private Context context;

    public NavDrawerAdapter(Context context, int textViewResourceId, NavDrawerItem[] objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getViewTypeCount() {
        // Must cover the type codes 0 to 3 that getItemViewType returns, because the ListView uses
        // this count to size its recycling pools.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type code doubles as the view type, so a convertView passed in was built by
        // the same create method.
        return getItem(position).getType();
    }

    public View createSectionView(View convertView, ViewGroup parent, NavDrawerItem item) {
        final NavMenuSection section = (NavMenuSection) item;
        NavMenuSectionHolder holder = null;

        // The holder stays null unless the row is inflated here; a recycled row supplies its
        // holder through the tag below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.include_nav_menu_section, parent, false);
            final TextView textView = (TextView) convertView.findViewById(R.id.section_title);
            holder = new NavMenuSectionHolder();
            holder.title = textView;
            convertView.setTag(holder);
        }

        if (holder == null) {
            holder = (NavMenuSectionHolder) convertView.getTag();
        }

        holder.title.setText(section.getTitle());
        return convertView;
    }

    public View createMenuItemView(View convertView, ViewGroup parent, NavDrawerItem item) {
        NavMenuItemHolder holder = null;
        NavMenuItem menuItem = (NavMenuItem) item;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.include_nav_menu_item, parent, false);
            final TextView title = (TextView) convertView.findViewById(R.id.menu_item_title);
            final ImageView icon = (ImageView) convertView.findViewById(R.id.menu_item_icon);
            holder = new NavMenuItemHolder();
            holder.title = title;
            holder.icon = icon;
            convertView.setTag(holder);
        }

        if (holder == null) {
            holder = (NavMenuItemHolder) convertView.getTag();
        }

        holder.title.setText(menuItem.getTitle());

        // An iconRes of 0 means create got no icon name or found no drawable with that name, so
        // the icon view is hidden.
        if (menuItem.getIconRes() != 0) {
            holder.icon.setImageResource(menuItem.getIconRes());
        } else {
            holder.icon.setVisibility(View.GONE);
        }


        return convertView;
    }

    public View createSeparatorView(View convertView, ViewGroup parent, NavDrawerItem item) {

        if (convertView == null) {
            convertView = new LinearLayout(getContext());
            int padding = ((NavMenuSeparator) item).getPadding();
            View line = new View(getContext());
            line.setBackgroundColor(getContext().getResources().getColor(R.color.drawer_separator));
            ((LinearLayout) convertView).addView(line);
            line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
            convertView.setPadding(padding, padding, padding, padding);
        }


        return convertView;
    }

    public View createProfileView(View convertView, ViewGroup parent, NavDrawerItem nItem) {
        final NavMenuProfile item = (NavMenuProfile) nItem;
        // Final so that the anonymous task below can capture it and update this row when the
        // bitmap is ready.
        final NavMenuProfileHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.include_nav_menu_profile, parent, false);
            final TextView name = (TextView) convertView.findViewById(R.id.menu_profile_name);
            final TextView subtitle = (TextView) convertView.findViewById(R.id.menu_profile_email);
            final ImageView picture = (ImageView) convertView.findViewById(R.id.menu_profile_picture);
            final RelativeLayout background = (RelativeLayout) convertView.findViewById(R.id.menu_profile_background);
            holder = new NavMenuProfileHolder();
            holder.name = name;
            holder.subtitle = subtitle;
            holder.picture = picture;
            holder.background = background;

            convertView.setTag(holder);
        } else {
            holder = (NavMenuProfileHolder) convertView.getTag();
        }

        holder.name.setText(item.getTitle());
        holder.subtitle.setText(item.getSubtitle());


        // An exception from the login check or the Activity cast is printed and swallowed, so the
        // row still shows its name and subtitle.
        try {
            if (SimpleFacebook.getInstance((Activity) context).isLogin()) {

                final String facebookId = SharedPreferencesManager.getFacebookId();

                if (facebookId != null && facebookId.length() > 0) {

                    AppLog.log("getting pic");

                    // The bitmap is only ever decoded from this path, whether the file was cached
                    // before or downloaded just now.
                    final String picturePath = Environment.getExternalStorageDirectory() + "/.Yellow/profilePicture.jpeg";

                    new AsyncTask<Void, Void, Void>() {
                        private boolean fileExists;
                        private Bitmap bitmap;
                        private BitmapDrawable blurredDrawable;

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            // onPreExecute runs on the UI thread before doInBackground, which
                            // reads this flag.
                            fileExists = new File(picturePath).exists();
                        }

                        @Override
                        protected Void doInBackground(Void... param) {
                            // The download is attempted only when no cached file exists and the
                            // network is connected. Decoding follows either way, so a failed
                            // download leaves bitmap null and onPostExecute changes nothing.
                            if (!fileExists && Utility.isNetworkConnected(getContext())) {
                                Utility.downloadFacebookAvatar(facebookId);

                            }
                            bitmap = BitmapFactory.decodeFile(picturePath);
                            if (bitmap != null)
                                blurredDrawable = new BitmapDrawable(Fastblur.fastblur(bitmap, 10));
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void param) {
                            super.onPostExecute(param);
                            // onPostExecute runs on the main thread, which is why the views are
                            // touched only here.
                            if (bitmap != null) {
                                holder.picture.setImageBitmap(bitmap);
                                if (blurredDrawable != null) {
                                    holder.background.setBackgroundDrawable(blurredDrawable);
                                    // The shadow is applied to the header_shadow child only when
                                    // the blurred background was set.
                                    Drawable shadowDrawable = getContext().getResources().getDrawable(R.drawable.search_bar_shadow);
                                    holder.background.findViewById(R.id.header_shadow).setBackgroundDrawable(shadowDrawable);
                                }
                            }
                        }
                    }.execute();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Sections and separators return false, so the ListView does not treat them as clickable.
        return this.getItem(position).isEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NavDrawerItem item = getItem(position);
        // Each type code maps to one create method; an unknown code yields a null view.
        if (item.getType() == 0) {
            convertView = createSectionView(convertView, parent, item);
        } else if (item.getType() == 1) {
            convertView = createMenuItemView(convertView, parent, item);
        } else if (item.getType() == 2) {
            convertView = createProfileView(convertView, parent, item);
        } else if (item.getType() == 3) {
            convertView = createSeparatorView(convertView, parent, item);
        } else {
            convertView = null;
        }
        return convertView;
    }
}
