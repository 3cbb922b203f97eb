// Stand-in for simple-fb 2.x's com.sromku.simple.fb.listeners.OnErrorListener, written for this
// project: the two error callbacks every simple-fb listener has.
package com.sromku.simple.fb.listeners;

public interface OnErrorListener {

    void onException(Throwable throwable);

    void onFail(String reason);
}
