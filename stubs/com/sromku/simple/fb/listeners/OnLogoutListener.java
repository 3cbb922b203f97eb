// Stand-in for simple-fb 2.x's com.sromku.simple.fb.listeners.OnLogoutListener, written for this
// project: told when SimpleFacebook.logout has closed the session.
package com.sromku.simple.fb.listeners;

public interface OnLogoutListener extends OnThinkingListetener {

    void onLogout();
}
