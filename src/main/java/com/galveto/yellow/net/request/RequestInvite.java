/*
 * Posts a user's list of friend ids as invites under code 401, or builds a user-only request for
 * code 411 on the same endpoint; other codes yield no URL and no params.
 */
package com.galveto.yellow.net.request;

import com.galveto.yellow.net.Params;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestInvite extends Request {
	private String userId;
	private String friendIds;

	@Override
	public String buildUrl(int requestCode) {
		if(requestCode == 401)
			return "https://api.listings.example/apiv3_1/invites";
		if(requestCode == 411)
			return "https://api.listings.example/apiv3_1/invites";
		
		return null;
	}

    @Override
    public Params buildParams(int requestCode) {
        Params params = null;
        if (requestCode == 401) {
            params = new Params();
            params.add("user_id", userId);
            params.add("fb_friend_ids", friendIds);
        }
        if (requestCode == 411) {
            params = new Params();
            params.add("user_id", userId);
        }

        return params;
    }

    public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setFriendIds(List<String> friendIds) {
		this.friendIds = joinFriendIds(friendIds);
	}
	
	/**
	 * Joins ids with commas and no trailing comma: for [a, b, c] size is 2, the loop appends "a,"
	 * and "b,", and index 2 then adds "c", giving "a,b,c". The list needs at least one id, since
	 * the last element is read after the loop.
	 */
	private String joinFriendIds(List<String> friendIds) {
		StringBuilder idBuilder = new StringBuilder();
		int size = friendIds.size()-1;
		int index;
		for(index = 0; index < size; index++) {
			idBuilder.append(friendIds.get(index)+",");
		}
		idBuilder.append(friendIds.get(index));
		
		return idBuilder.toString();
	}

    public JSONObject sendInvites() throws IOException, JSONException {
        setRequestCode(401);
        return post();
    }
}
