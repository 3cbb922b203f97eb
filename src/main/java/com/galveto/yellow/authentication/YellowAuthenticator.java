/*
 * Plugs the app's account type into the platform AccountManager. addAccount answers with an intent
 * for AuthenticatorActivity. getAuthToken first checks the token cached in AccountManager, then
 * tries a fresh sign-in with the stored password through UserFunctions. If both give nothing, it
 * answers with an intent that prompts the user in the same activity. The AccountManager fetched in
 * the constructor is also handed out so the service can watch account changes.
 */
package com.galveto.yellow.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galveto.yellow.activity.auth.AuthenticatorActivity;
import com.galveto.yellow.helperclasses.UserFunctions;
import com.galveto.yellow.util.AppLog;

public class YellowAuthenticator extends AbstractAccountAuthenticator {
	private String tag                 = "YellowAuthenticator";
	private final Context context;
	/**
	 * Fetched once per instance; YellowAuthenticatorService reads it through getAccountManager to
	 * register and remove its account listener.
	 */
	private AccountManager accountManager;

	public YellowAuthenticator(Context context) {
		super(context);
		this.context = context;
		accountManager = AccountManager.get(context);
	}
	
	public AccountManager getAccountManager() {
		return this.accountManager;
	}

	@SuppressWarnings("unused")
	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, 
							String accountType, 
							String authTokenType,
							String[] requiredFeatures, Bundle options) {
	    AppLog.logTagged(tag, "> addAccount");
	    

	    // No account is created here; the bundle only holds KEY_INTENT, which tells AccountManager
	    // to launch the sign-in activity instead of taking a finished result.
	    final Bundle bundle = new Bundle();
	    final Intent intent = new Intent(context, AuthenticatorActivity.class);
	    intent.putExtra("ACCOUNT_TYPE", accountType);
	    intent.putExtra("AUTH_TYPE", authTokenType);
	    // Marks the add flow; the re-prompt intent built in getAuthToken leaves this extra out and
	    // passes ACCOUNT_NAME instead.
	    intent.putExtra("IS_ADDING_ACCOUNT", true);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    // The response object travels with the intent so the activity can reach the caller that is
	    // still waiting on AccountManager.
	    intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
	    bundle.putParcelable(AccountManager.KEY_INTENT, intent);
	    return bundle;
	}
	
	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
			Bundle options) {
		return null;
	}
	
	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		return null;
	}
	
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle loginOptions) {
		AppLog.logTagged(tag, "> getAuthToken");
	
		// Only these two exact strings are accepted; for example "Full access" passes, while "full
		// access" gets back a bundle holding KEY_ERROR_MESSAGE and no token.
		if(!authTokenType.equals("Read only") && !authTokenType.equals("Full access")) {
			final Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
			return result;
		}
		
		// If the caller requested an authToken that is not currently stored on the device, we'll immediately try to authenticate/sign-in.
		final AccountManager accountManager = AccountManager.get(context);
        final String authToken = accountManager.peekAuthToken(account, authTokenType);
        AppLog.logTagged(tag, "> peekAuthToken returned");

        String token = null;
        // Lets give another try to authenticate the user
        if (TextUtils.isEmpty(authToken)) {
            // A null password skips the sign-in attempt, leaving token null so the user is
            // prompted further down.
            final String password = accountManager.getPassword(account);
            if (password != null) {
                try {
                	String userId = accountManager.getUserData(account, "id");
                	// Accounts without an "id" user-data entry sign in with the account name
                	// instead.
                	if(userId == null) userId = account.name;
                    token = UserFunctions.requestAccessToken(userId, password, authTokenType);
                    AppLog.logTagged(tag, "> re-authenticating with the existing password");
                } catch (Exception e) {
                	// Any failure of the request is only logged; token stays null and control
                	// falls through to the prompt intent.
                	e.printStackTrace();
                }
            }
        } else {
        	token = authToken;
        }

     // If we get an authToken - we return it
        if (!TextUtils.isEmpty(token)) {
            final Bundle result = new Bundle();
            AppLog.logTagged(tag, "> Got authToken");
            // Name, type and token together form the success result handed back to the
            // AccountManager caller.
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, token);
            return result;
        }
        
     // If we get here, then we couldn't access the user's password - so we need to re-prompt them for their credentials. We do that by creating
        // an intent to display our AuthenticatorActivity panel.
        Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra("ACCOUNT_TYPE", account.type);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra("ACCOUNT_NAME", account.name);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		// Known types get a fixed description; any other type string is echoed with " (Label)"
		// appended, so "Write" becomes "Write (Label)".
		if ("Full access".equals(authTokenType))
            return "Full access to an Acme account";

        else if ("Read only".equals(authTokenType))
            return "Read only access to an Acme account";

        else
            return authTokenType + " (Label)";
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
			String[] features) {
		final Bundle result = new Bundle();
        // Reports false for every request, whatever features are asked for.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		return null;
	}

}
