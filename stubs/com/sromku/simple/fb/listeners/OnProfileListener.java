// Stand-in for simple-fb 2.x's com.sromku.simple.fb.listeners.OnProfileListener, written for this
// project: told the user's profile once SimpleFacebook.getProfile has read it.
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.entities.Profile;

public abstract class OnProfileListener extends OnActionListener<Profile> {
}
