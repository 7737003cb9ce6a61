package de.norvifen.kiosk.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import de.norvifen.kiosk.R;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

/**
 * Authenticator of the app's own account, which exists only because the system runs sync
 * adapters on accounts. The account has no credentials, tokens, properties or features, and the
 * app creates it itself, so every request of the account manager is refused as unsupported.
 */
public class Authenticator extends AbstractAccountAuthenticator {

	private static final String TAG = LogUtils.makeLogTag(Authenticator.class);

	/**
	 * Must match android:accountType in res/xml/authenticator.xml and res/xml/syncadapter.xml.
	 */
	public static final String ACCOUNT_TYPE = "de.norvifen.kiosk.account";

	public Authenticator(Context context) {
		super(context);
	}

	/**
	 * Returns the app's account, named after the app, and adds it to the device first if it is
	 * not there yet.
	 */
	public static Account getAccount(Context context) {
		Account account = new Account(context.getString(R.string.app_name), ACCOUNT_TYPE);
		AccountManager accountManager = AccountManager.get(context);
		// Fails only if the account exists already or the authenticator is not this app's.
		if (!accountManager.addAccountExplicitly(account, null, null)) {
			Log.w(TAG, "addAccountExplicitly failed: " + account);
		}
		return account;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		throw new UnsupportedOperationException();
	}
}
