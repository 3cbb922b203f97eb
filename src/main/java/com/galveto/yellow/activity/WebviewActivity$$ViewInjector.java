package com.galveto.yellow.activity;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import com.galveto.yellow.R;
import com.galveto.yellow.ui.widget.materialdesign.ProgressBarCircularIndeterminate;

/**
 * Binds the three views WebviewActivity uses, each by the id on its line. progressBar uses the
 * platform id android.R.id.progress, so the layout must give the bar that id.
 */
public class WebviewActivity$$ViewInjector<T extends WebviewActivity> implements Injector<T>{

	@Override
	public void inject(Finder finder, final T target, Object source){
		target.webView = (WebView) finder.castView((View)finder.findRequiredView(source,R.id.webView, "field 'webView'"), R.id.webView, "field 'webView'");

		target.toolbar = (Toolbar) finder.castView((View)finder.findRequiredView(source,R.id.top_toolbar, "field 'toolbar'"), R.id.top_toolbar, "field 'toolbar'");

		target.progressBar = (ProgressBarCircularIndeterminate) finder.castView((View)finder.findRequiredView(source,android.R.id.progress, "field 'progressBar'"), android.R.id.progress, "field 'progressBar'");
	}

	/**
	 * Drops the view references so the activity stops holding them.
	 */
	public void reset(T target){
		target.webView = null;
		target.toolbar = null;
		target.progressBar = null;
	}
}
