/*
 * Full-screen gallery. onCreate reads the image paths and the start page from the intent, takes
 * the URL prefix from stored preferences, and hands both to a ViewPager adapter. The adapter
 * creates an ImageView for each page on demand and asks the shared image loader to fill it.
 * Missing extras give an empty pager opened at page 0.
 */
package com.galveto.yellow.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galveto.yellow.R;
import com.galveto.yellow.helperclasses.SharedPreferencesHelper;

/**
 * Pages through images full screen. The extras are the relative image paths
 * ("com.nostra13.example.universalimageloader.IMAGES", a String[]) and the page to open
 * ("com.nostra13.example.universalimageloader.IMAGE_POSITION", an int); each path is loaded from
 * the stored "base_url".
 */
public class ImagePagerFullScreenActivity extends ActionBarActivity {

    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager_full_screen);

        Bundle extras = getIntent().getExtras();
        String[] imagePaths = null;
        int pagerPosition = 0;
        if (extras != null) {
            imagePaths = extras.getStringArray("com.nostra13.example.universalimageloader.IMAGES");
            pagerPosition = extras.getInt("com.nostra13.example.universalimageloader.IMAGE_POSITION", 0);
        }
        if (imagePaths == null) {
            // An empty array means getCount and instantiateItem never need null checks; the pager
            // then shows no pages.
            imagePaths = new String[0];
        }

        // Paths are appended to this prefix unchanged, so the stored value must end exactly where
        // the relative paths begin; for example, prefix "P/" and path "a.jpg" give "P/a.jpg".
        String baseUrl = SharedPreferencesHelper.getString("base_url", "http://api.example");
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ImagePagerAdapter(baseUrl, imagePaths));
        pager.setCurrentItem(pagerPosition);
    }

    /**
     * One ImageView per path, filled by the image loader.
     */
    static class ImagePagerAdapter extends PagerAdapter {

        private final String baseUrl;
        private final String[] imagePaths;
        /**
         * The process-wide Universal Image Loader singleton, whose caches every adapter instance
         * shares.
         */
        private final ImageLoader imageLoader = ImageLoader.getInstance();
        /**
         * Shows a placeholder while loading and a fallback icon on error. Caching in memory and on
         * disk means that swiping back to a page does not download its image again.
         */
        private final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.placeholder)
                .showImageOnFail(R.drawable.no_image_icon)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        ImagePagerAdapter(String baseUrl, String[] imagePaths) {
            this.baseUrl = baseUrl;
            this.imagePaths = imagePaths;
        }

        @Override
        public int getCount() {
            return imagePaths.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The view must be added to the container here. The returned object is that same view,
            // which is why isViewFromObject can compare by identity.
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            imageLoader.displayImage(baseUrl + imagePaths[position], imageView, options);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes exactly the view that instantiateItem returned, keeping the pager's pages
            // and its children in step.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
