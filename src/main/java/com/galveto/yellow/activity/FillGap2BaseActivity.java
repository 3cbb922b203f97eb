/*
 * Overrides the header translation to -scrollY + headerHeight - headerBar height, with effectively
 * no lower limit. The base version stops at toolbarHeight - spacing. Example: header 600, bar 100,
 * scrollY 700 gives -200.
 */
package com.galveto.yellow.activity;

import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.github.ksoichiro.android.observablescrollview.Scrollable;

public abstract class FillGap2BaseActivity<S extends Scrollable> extends FillGapBaseActivity<S> {

    @Override
    protected float calculateHeaderTranslation(int scrollY) {
        return ScrollUtils.getFloat(-scrollY + headerHeight - headerBar.getHeight(), -Float.MAX_VALUE, Float.MAX_VALUE);
    }

}
