// Stand-in for simple-fb 2.x's com.sromku.simple.fb.listeners.OnPublishListener, written for this
// project: told the id of the new post once SimpleFacebook.publish is done. The library types the
// result as String (OnActionListener<String>); here it is Object, the erased type the project's
// listeners override onComplete with, and the post id handed over is still a String.
package com.sromku.simple.fb.listeners;

public abstract class OnPublishListener extends OnActionListener<Object> {
}
