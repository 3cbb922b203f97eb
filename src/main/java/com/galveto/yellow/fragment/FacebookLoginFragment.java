/*
 * A fragment whose only job is to show the login layout, inflated without attaching it so the
 * fragment manager can add it to the container.
 */
package com.galveto.yellow.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galveto.yellow.R;

public class FacebookLoginFragment extends Fragment {
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    return inflater.inflate(R.layout.fragment_facebook_login,
        container, false);
  }
}
