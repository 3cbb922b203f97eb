/*
 * Relays an account authenticator outcome to AccountManager: onCreate takes the response from the
 * launching intent and reports that the request continues, setAuthResult stores a result bundle,
 * and finish sends that bundle, or a cancel error when none was set.
 */
package com.galveto.yellow.activity.auth;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class AccountAuthenticatorActivity extends ActionBarActivity 
{
	private AccountAuthenticatorResponse response = null;
	private Bundle result = null;
	
	public final void setAuthResult(Bundle result)
	{
		this.result = result;
	}
	
	@Override
	public void finish()
	{
		if(response != null)
		{
			if(result != null)
			{
				response.onResult(result);
			}
			else
			{
				response.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
			}
			// Clearing the response means a second call to finish reports nothing more.
			response = null;
		}
		super.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		if(response != null)
		{
			response.onRequestContinued();
		}
	}
}
