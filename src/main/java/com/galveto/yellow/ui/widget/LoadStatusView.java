/*
 * Inflates a spinner, a message and a refresh button into itself, and switches among states
 * through one helper that sets each child VISIBLE or GONE. showLoading, showError, showEmpty and
 * hideAll choose the state. The message text, its colour and the refresh click listener are set
 * separately and stay in place across state changes.
 */
package com.galveto.yellow.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galveto.yellow.R;

/**
 * The status area of a list (often its empty view): a spinner while loading, or a message with
 * an optional refresh button. It starts out loading. Its own visibility is left to the screen
 * (or to the list it is the empty view of).
 */
public class LoadStatusView extends FrameLayout {
    private final View loadingView;
    private final TextView messageView;
    private final View refreshButton;

    public LoadStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this view puts the inflated children inside it, so the findViewById calls
        // below find them by the ids used in view_load_status.
        LayoutInflater.from(context).inflate(R.layout.view_load_status, this, true);
        loadingView = findViewById(R.id.loadstatusview_loading_progressbar);
        messageView = (TextView) findViewById(R.id.loadstatusview_message);
        refreshButton = findViewById(R.id.loadstatusview_refresh_button);
    }

    public void showLoading() {
        show(true, false, false);
    }

    /**
     * Shows the message for a failed load.
     *
     * @param showRefresh whether the refresh button shows, i.e. whether trying again can help
     */
    public void showError(boolean showRefresh) {
        // showError and showEmpty set the same state, and which one was called is not remembered;
        // the text shown is whatever setEmptyText last set.
        show(false, true, showRefresh);
    }

    /**
     * Shows the message for a load that found nothing.
     *
     * @param showRefresh whether the refresh button shows, i.e. whether trying again can help
     */
    public void showEmpty(boolean showRefresh) {
        show(false, true, showRefresh);
    }

    /**
     * Sets the message and shows it in place of the spinner; the refresh button stays as it is.
     */
    public void setEmptyText(String text) {
        messageView.setText(text);
        // Reading the button's current visibility keeps its last state; after showError(true), for
        // example, the button stays visible.
        show(false, true, refreshButton.getVisibility() == VISIBLE);
    }

    /**
     * Hides the spinner, the message and the refresh button, e.g. once the list has rows.
     */
    public void hideAll() {
        show(false, false, false);
    }

    public void setOnRefreshClickListener(View.OnClickListener listener) {
        // The listener stays attached while the button is hidden, and it gets clicks only once
        // showError, showEmpty or setEmptyText shows the button.
        refreshButton.setOnClickListener(listener);
    }

    /**
     * The message's colour.
     */
    public void setTextColor(int color) {
        messageView.setTextColor(color);
    }

    /**
     * GONE rather than INVISIBLE lets the visible child use the space of the hidden ones.
     */
    private void show(boolean loading, boolean message, boolean refresh) {
        loadingView.setVisibility(loading ? VISIBLE : GONE);
        messageView.setVisibility(message ? VISIBLE : GONE);
        refreshButton.setVisibility(refresh ? VISIBLE : GONE);
    }
}
