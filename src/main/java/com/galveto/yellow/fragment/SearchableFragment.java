/*
 * Hosts a list around an adapter supplied through newInstance, with a circular progress bar, a
 * status text for empty results and a footer message that switches between two texts. onCreateView
 * inflates the layout and footer, onViewCreated attaches a scroll listener and the footer, then
 * onActivityCreated finds the progress bar and status text and shows loading. The show and hide
 * methods check for a view, footer or status text first, so calls made before those exist do
 * nothing. Item taps go to the registered OnListItemClickListener. The ImageLoader instance is
 * shared with SearchableScrollListener, which pauses and resumes it.
 */
package com.galveto.yellow.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.galveto.yellow.R;
import com.galveto.yellow.ui.widget.materialdesign.ProgressBarCircularIndeterminate;
import com.galveto.yellow.util.AppLog;

/**
 * Fragment that accepts a {@link android.widget.ListAdapter} displaying a list of items,
 * with a progress indicator, a status text and a footer message.
 *
 */
public class SearchableFragment extends ListFragment {

    private TextView statusText;
    private ProgressBarCircularIndeterminate progressBar;
    private AbsListView.OnScrollListener scrollListener;
    private OnListItemClickListener itemClickListener;
    private View footerView;
    /**
     * Package-private so SearchableScrollListener can pause and resume it; onStop resumes it so
     * loading is not left paused once the fragment stops.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * The adapter is set before any view exists; ListFragment binds it to the list once the view
     * is created.
     */
    public static SearchableFragment newInstance(ListAdapter adapter) {
        SearchableFragment fragment = new SearchableFragment();
        fragment.setListAdapter(adapter);
        return fragment;
    }

    public void hideLoading() {
        if (getView() != null) {
            progressBar.setVisibility(View.GONE);
            // The status text appears only when the adapter holds no rows; otherwise only the
            // spinner is hidden.
            if (getListAdapter().getCount() == 0) {
                statusText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stored so onViewCreated can install it on a view created later; when none is set,
     * onViewCreated installs a SearchableScrollListener.
     */
    public void setScrollListener(AbsListView.OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
        // A fragment restored with its view takes it at once.
        if (getView() != null) {
            getListView().setOnScrollListener(scrollListener);
        }
    }

    /**
     * Must be set before the first tap, because onListItemClick calls it without a null check.
     */
    public void setItemClickListener(OnListItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setStatusText(String text) {
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * connected true shows message_text and false shows loading_text, each hiding the other;
     * nothing happens before onCreateView has built the footer.
     */
    public void setEmptyState(boolean connected) {
        if (footerView == null) {
            return;
        }
        footerView.setVisibility(View.VISIBLE);
        if (connected) {
            footerView.findViewById(R.id.message_text).setVisibility(View.VISIBLE);
            footerView.findViewById(R.id.loading_text).setVisibility(View.GONE);
        } else {
            footerView.findViewById(R.id.message_text).setVisibility(View.GONE);
            footerView.findViewById(R.id.loading_text).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The inverse of hideLoading: the status text is hidden and the spinner shown.
     */
    public void showLoading() {
        if (getView() != null) {
            statusText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideEmptyState() {
        if (footerView != null) {
            footerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both lookups need the view built in onCreateView; statusText stays null until here, so
        // setStatusText ignores text sent earlier.
        statusText = (TextView) getView().findViewById(R.id.empty_status_text);
        progressBar = (ProgressBarCircularIndeterminate) getView().findViewById(R.id.progress_bar_deterministic_indeterminate);
        showLoading();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);

        // Inflated with no parent and kept hidden until setEmptyState shows it.
        footerView = inflater.inflate(R.layout.footer_message, null, false);
        footerView.setVisibility(View.GONE);

        AppLog.log("SearchableFragment adapter supposedly created");

        return rootView;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        itemClickListener.onItemClick(listView, view, position, id);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (imageLoader != null) {
            imageLoader.resume();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A listener given earlier through setScrollListener takes precedence over the default.
        if (scrollListener == null) {
            scrollListener = new SearchableScrollListener(this);
        }
        getListView().setOnScrollListener(scrollListener);
        // Added as non-selectable, so taps on the footer do not reach onListItemClick.
        getListView().addFooterView(footerView, null, false);
    }

    public interface OnListItemClickListener {
        public void onItemClick(ListView listView, View view, int position, long id);
    }
}
