// Stand-in for simple-fb 2.x's com.sromku.simple.fb.listeners.OnLoginListener, written for this
// project: told when SimpleFacebook.login has opened a session.
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.Permission;

public interface OnLoginListener extends OnThinkingListetener {

    void onLogin();

    void onNotAcceptingPermissions(Permission.Type type);
}
