/*
 * Checks an entered PIN by SHA-1 hashing its UTF-8 bytes, Base64-encoding the digest and comparing
 * the text with the hash stored in preferences.
 */
package de.norvifen.kiosk.util;

import android.content.Context;
import android.util.Base64;
import android.widget.Toast;

import de.norvifen.kiosk.pref.PrefUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PinUtil {
	private static final String TAG = LogUtils.makeLogTag(PinUtil.class);

	public static boolean isValid(Context context, String password){
		if(password == null || password.isEmpty()) {
			return false;
		}

		try {
			// Base64.DEFAULT ends the output with a newline, so both sides are trimmed to compare
			// only the encoded digest.
			String encodedPwd = hashPassword(password).trim();
			String correctHash = PrefUtils.getExitPassword().trim();
			Log.i(TAG, "Password entered");
			return encodedPwd.equals(correctHash);
		} catch (Exception e) {
			Toast.makeText(context, "PIN NOT WORKING!!! SHA1 not supported!!!", Toast.LENGTH_LONG).show();
			return false;
		}
	}

	private static String hashPassword(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		final byte[] bytes = password.getBytes("UTF-8");
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		digest.update(bytes);
		final byte[] shaDigest = digest.digest();
		return Base64.encodeToString(shaDigest, Base64.DEFAULT);
	}

}
