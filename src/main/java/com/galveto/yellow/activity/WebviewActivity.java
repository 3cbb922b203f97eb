/*
 * Shows a web page inside the app. onCreate reads the URL and TITLE extras, binds the views
 * through ButterKnife, turns on JavaScript and a single-column layout, and loads the URL.
 * InAppWebViewClient keeps link clicks in the same view. When a page finishes, it hides the
 * progress bar and replaces the screen title with the page's own title. The back key walks the web
 * history before leaving, and finish plays a slide transition.
 */
package com.galveto.yellow.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galveto.yellow.R;
import com.galveto.yellow.YellowApplication;
import com.galveto.yellow.ui.widget.materialdesign.ProgressBarCircularIndeterminate;

public class WebviewActivity extends ActionBarActivity {

    private String title;
    private String url;
    WebView webView;
    Toolbar toolbar;
    ProgressBarCircularIndeterminate progressBar;

    @Override
    public void finish() {
        super.finish();
        // Every close, by back, up or the error path, plays the same slide pair that onCreate uses
        // on entry.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        setContentView(R.layout.activity_webview);

        // Fills webView, toolbar and progressBar from the layout, so it must run after
        // setContentView and before the toolbar or WebView is used.
        ButterKnife.inject(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            url = bundle.getString("URL");
            title = bundle.getString("TITLE");
        }
        // The title stays null when no extras came; onPageFinished later replaces it with the page
        // title.
        this.setTitle(title);

        // Any NullPointerException during setup or loading closes the screen instead of leaving an
        // empty view.
        try {

            webView.setWebViewClient(new InAppWebViewClient(this));

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webView.setVerticalScrollBarEnabled(true);

            System.out.println("loading url::" + url);

            webView.loadUrl(url);

        } catch (NullPointerException e) {
            finish();
            e.printStackTrace();

        }

        Tracker t = ((YellowApplication) getApplication()).getTracker(YellowApplication.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName("Webview Activity");
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
        // This screen name value will persist in subsequent screen views, until set to something else.
        t.setScreenName((String) null);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the BACK key and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the BACK key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    static class InAppWebViewClient extends WebViewClient {

        final WebviewActivity activity;

        public InAppWebViewClient(WebviewActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the link here and returning true keeps navigation inside this WebView
            // instead of handing the link to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Runs after each finished page, so the screen title follows the page being shown.
            activity.progressBar.setVisibility(View.GONE);
            activity.setTitle(view.getTitle());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // onBackPressed does not pass through onKeyDown, so the up arrow closes the screen
                // even when the WebView has history.
                onBackPressed();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
