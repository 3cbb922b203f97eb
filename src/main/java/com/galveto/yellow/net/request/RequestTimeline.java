/*
 * Pages through a user's timeline: code 901 is the only code with a URL and params, sending
 * user_id and the inherited page number; the caller sets that code and an auth token before get or
 * post.
 */
package com.galveto.yellow.net.request;

import com.galveto.yellow.net.Params;

public class RequestTimeline extends PaginatedRequest {
    private String userId;

    @Override
    public String buildUrl(int requestCode) {
        String url = null;
        switch (requestCode) {
            case 901:
                url = "https://api.listings.example/apiv3_1/timeline";
                break;
            default:
                break;
        }

        return url;
    }

    @Override
    public Params buildParams(int requestCode) {
        // Other codes return null params, so the base request declines to send.
        Params params = null;
        switch (requestCode) {
            case 901:
                params = new Params();
                params.add("user_id", userId);
                params.add("page", String.valueOf(getPage()));
                break;
            default:
                break;
        }

        return params;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
