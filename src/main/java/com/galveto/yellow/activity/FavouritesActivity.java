/*
 * Hosts FavouritesFragment. onCreate inflates the layout, injects the toolbar and makes it the
 * action bar with an up button, then places a fragment built from the "UserID" extra into
 * favContainer.
 */
package com.galveto.yellow.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import butterknife.ButterKnife;

import com.galveto.yellow.R;
import com.galveto.yellow.fragment.FavouritesFragment;

/**
 * Host activity for FavouritesFragment
 */
public class FavouritesActivity extends ActionBarActivity {
    private String userId;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourites);
        ButterKnife.inject(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Bundle bundle = getIntent().getExtras();
        // The launching Intent must carry extras; a missing "UserID" key passes null on to
        // newInstance.
        userId = bundle.getString("UserID");
        FavouritesFragment favFrag = FavouritesFragment.newInstance(userId);
        // replace rather than add, so when onCreate runs again on recreation the new fragment
        // takes the container's place instead of stacking on the restored one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.favContainer, favFrag)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up acts like back; the item is still passed to super, whose result is returned.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
