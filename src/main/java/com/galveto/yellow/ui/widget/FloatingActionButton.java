/*
 * Builds a round, clickable ImageView in code. The package-private constructor sets its background
 * to a state list of two coloured ovals, gives it an elevation and fixes a square size in dp.
 * Builder is the way in from other packages; it adds the icon and returns the button for the
 * caller to add to a layout.
 */
package com.galveto.yellow.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.view.ViewCompat;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galveto.yellow.R;

/**
 * A round 56dp action button with an icon in its middle, made through its {@link Builder}.
 */
public class FloatingActionButton extends ImageView {
    private static final int SIZE_DP = 56;
    private static final int ELEVATION_DP = 6;

    FloatingActionButton(Context context) {
        super(context);
        // Density turns dp into pixels; at density 3, 56dp becomes 168px and the elevation 18px.
        float density = context.getResources().getDisplayMetrics().density;
        StateListDrawable background = new StateListDrawable();
        // The pressed oval must be added first, because a StateListDrawable uses the first
        // matching state and the empty state set always matches.
        background.addState(new int[]{android.R.attr.state_pressed},
                oval(context.getResources().getColor(R.color.button_pressed)));
        background.addState(new int[0], oval(context.getResources().getColor(R.color.button_normal)));
        ViewCompat.setBackground(this, background);
        setScaleType(ScaleType.CENTER);
        setClickable(true);
        // ViewCompat sets the elevation only on platform versions that support it; elsewhere no
        // shadow is drawn.
        ViewCompat.setElevation(this, ELEVATION_DP * density);
        int size = Math.round(SIZE_DP * density);
        // Plain ViewGroup.LayoutParams carry only the size; a caller that needs gravity or margins
        // sets its own params.
        setLayoutParams(new ViewGroup.LayoutParams(size, size));
    }

    private static ShapeDrawable oval(int color) {
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        oval.getPaint().setColor(color);
        return oval;
    }

    public static class Builder {
        private final Activity activity;
        private Drawable drawable;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * The icon drawn in the middle of the button.
         */
        public Builder setDrawable(Drawable drawable) {
            this.drawable = drawable;
            return this;
        }

        public FloatingActionButton build() {
            FloatingActionButton button = new FloatingActionButton(activity);
            // If setDrawable was never called, the drawable is null and the button has no icon.
            button.setImageDrawable(drawable);
            return button;
        }
    }
}
