/*
 * Keeps the signed-in user's name, email and id, together with an IsLoggedIn flag, in the
 * "yellow_prefs" preferences file, the same file SharedPreferencesHelper opens. Writes go through
 * one Editor created in the constructor and commit synchronously.
 */
package com.galveto.yellow.helperclasses;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class SessionManager {

    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Context context;
    int mode = Context.MODE_PRIVATE;

    public SessionManager(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences("yellow_prefs", mode);
        editor = prefs.edit();

    }

    public HashMap<String, String> getSessionDetails() {
        HashMap<String, String> data = new HashMap<String, String>();
        // name is stored as the first and last names joined by a space, so after clearSession it
        // reads back as a single space.
        data.put("name", prefs.getString("name", null));
        data.put("email", prefs.getString("email", null));
        data.put("id", prefs.getString("id", null));
        return data;
    }

    public void createLoginSession(String firstName, String lastName, String email, String id) {

        editor.putBoolean("IsLoggedIn", true);
        editor.putString("firstName", firstName);
        editor.putString("lastName", lastName);
        editor.putString("name", firstName + " " + lastName);
        editor.putString("email", email);
        editor.putString("id", id);
        editor.commit();
    }

    public void clearSession() {
        // Blanks the fields but leaves IsLoggedIn true; logoutUser also clears the flag.
        createLoginSession("", "", "", "");
    }

    public void logoutUser() {
        createLoginSession("", "", "", "");
        editor.putBoolean("IsLoggedIn", false);
        editor.commit();
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean("IsLoggedIn", false);
    }


}
