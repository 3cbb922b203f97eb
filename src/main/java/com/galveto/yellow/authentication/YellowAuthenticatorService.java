package com.galveto.yellow.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.listeners.OnLogoutListener;
import com.galveto.yellow.helperclasses.SessionManager;
import com.galveto.yellow.helperclasses.SharedPreferencesManager;
import com.galveto.yellow.net.sync.SyncUtils;
import com.galveto.yellow.util.AppLog;
import com.galveto.yellow.util.Utility;

/**
 * This class is an implementation of the Service component that serves as the
 * Authenticator service
 */
public class YellowAuthenticatorService extends Service implements
		OnAccountsUpdateListener {
	/**
	 * Created in onCreate. onBind, onDestroy and onAccountsUpdated all assume it is non-null.
	 */
	YellowAuthenticator authenticator;

	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Create a new authenticator object
		if(authenticator == null)
			authenticator = new YellowAuthenticator(this);
		
		// With true, the listener also fires at once with the current accounts, so a missing
		// account is handled at service start and not only on later changes.
		authenticator.getAccountManager().addOnAccountsUpdatedListener(this, null /* Handler */, true);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		authenticator.getAccountManager().removeOnAccountsUpdatedListener(this);
	}

	@Override
	public void onAccountsUpdated(Account[] accounts) {
		// if the account has been removed, stop syncing and log the user out
		AccountManager accountManager = authenticator.getAccountManager();
		AppLog.log("addOnAccountsUpdatedListener just got called.");
		// Cleanup runs only when no account of this type remains. Other account changes are
		// ignored.
		if (accountManager.getAccountsByType("com.galveto.yellow").length <= 0) {
			SyncUtils.cancelSync(getApplicationContext());
			// Unregistering here means later account changes no longer trigger this cleanup.
			accountManager.removeOnAccountsUpdatedListener(this);
			
			SimpleFacebook simpleFacebook = SimpleFacebook.getInstance();
			// log out of Facebook and clear the stored user data
			if (simpleFacebook != null && simpleFacebook.isLogin()) {
				simpleFacebook.logout(new OnLogoutListener() {

					@Override
					public void onFail(String reason) {

					}

					@Override
					public void onException(Throwable throwable) {

					}

                    @Override
                    public void onLogout() {

                    }
					
					@Override
					public void onThinking() {

					}
				});
				// These run only inside the isLogin() branch, so they are kept when SimpleFacebook is
				// null or isLogin() returns false.
				Utility.deleteProfilePicture();
				SharedPreferencesManager.saveCity(null);
			}
			
			SessionManager session = new SessionManager(getApplicationContext());
			if(session != null && session.isLoggedIn()) {
				session.logoutUser();
			}
		}
	}
}
