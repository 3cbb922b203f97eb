// Stand-in for simple-fb 2.x's com.sromku.simple.fb.listeners.OnInviteListener, written for this
// project: told the invited friends and the app request id once SimpleFacebook.invite is done.
package com.sromku.simple.fb.listeners;

import java.util.List;

public interface OnInviteListener extends OnErrorListener {

    void onComplete(List<String> invitedFriends, String requestId);

    void onCancel();
}
