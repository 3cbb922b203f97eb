// Stand-in for simple-fb 2.x's com.sromku.simple.fb.listeners.OnThinkingListetener (the library
// spells it so), written for this project: called when an action starts, before its result.
package com.sromku.simple.fb.listeners;

public interface OnThinkingListetener extends OnErrorListener {

    void onThinking();
}
