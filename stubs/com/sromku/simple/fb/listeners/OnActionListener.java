// Stand-in for simple-fb 2.x's com.sromku.simple.fb.listeners.OnActionListener, written for this
// project: the base of the action listeners, with empty callbacks to override.
package com.sromku.simple.fb.listeners;

public abstract class OnActionListener<T> implements OnThinkingListetener {

    public void onComplete(T response) {
    }

    @Override
    public void onException(Throwable throwable) {
    }

    @Override
    public void onFail(String reason) {
    }

    @Override
    public void onThinking() {
    }
}
