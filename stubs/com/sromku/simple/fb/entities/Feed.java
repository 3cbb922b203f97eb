// Stand-in for simple-fb 2.x's com.sromku.simple.fb.entities.Feed, written for this project: a
// feed post's fields, gathered by Feed.Builder under the Graph API parameter names.
package com.sromku.simple.fb.entities;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Feed {

    private final Bundle mBundle;

    private Feed(Builder builder) {
        mBundle = builder.mBundle;
    }

    public static class Builder {

        private final Bundle mBundle = new Bundle();
        private final JSONObject mProperties = new JSONObject();

        public Builder() {
        }

        /** The page id of the place the post is made at (a check-in). */
        public Builder setPlace(String pageId) {
            mBundle.putString("place", pageId);
            return this;
        }

        /** The name (headline) of the link attachment. */
        public Builder setName(String name) {
            mBundle.putString("name", name);
            return this;
        }

        /** The user's own text above the attachment. */
        public Builder setMessage(String message) {
            mBundle.putString("message", message);
            return this;
        }

        public Builder setLink(String link) {
            mBundle.putString("link", link);
            return this;
        }

        /** The line under the link name. */
        public Builder setCaption(String caption) {
            mBundle.putString("caption", caption);
            return this;
        }

        /** The text under the caption. */
        public Builder setDescription(String description) {
            mBundle.putString("description", description);
            return this;
        }

        /** A key/value line shown under the description. */
        public Builder addProperty(String text, String secondText) {
            try {
                mProperties.put(text, secondText);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Feed build() {
            if (mProperties.length() > 0) {
                mBundle.putString("properties", mProperties.toString());
            }
            return new Feed(this);
        }
    }
}
