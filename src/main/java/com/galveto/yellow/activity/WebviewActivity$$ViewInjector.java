/*
 * Binds WebviewActivity's webView, toolbar and progressBar fields to the views with ids webView,
 * top_toolbar and android progress. findRequiredView fails with the quoted field description when
 * a view is absent, and reset sets all three fields back to null.
 */
package com.galveto.yellow.activity;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import com.galveto.yellow.R;

public class WebviewActivity$$ViewInjector<T extends WebviewActivity> implements Injector<T>{

	@Override
	public void inject(Finder finder, final T target, Object source){
		target.webView = finder.castView(finder.findRequiredView(source,R.id.webView, "field 'webView'"), R.id.webView, "field 'webView'");

		target.toolbar = finder.castView(finder.findRequiredView(source,R.id.top_toolbar, "field 'toolbar'"), R.id.top_toolbar, "field 'toolbar'");

		target.progressBar = finder.castView(finder.findRequiredView(source,android.R.id.progress, "field 'progressBar'"), android.R.id.progress, "field 'progressBar'");
	}

	public void reset(T target){
		target.webView = null;
		target.toolbar = null;
		target.progressBar = null;
	}
}
