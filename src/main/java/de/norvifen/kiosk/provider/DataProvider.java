/*
 * Serves device settings, the SIP phone account and the speed-dial list to other apps as read-only
 * tables. The UriMatcher built in the static block maps each content URI path to a code, and query
 * dispatches on that code. Each query method builds a fresh MatrixCursor from PrefUtils values at
 * the moment of the call, so the provider itself caches or stores nothing. insert, update and
 * delete change nothing and report no rows, and getType returns null.
 */
package de.norvifen.kiosk.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.Nullable;

import de.norvifen.kiosk.io.rest.response.PhoneSpeedDialResponse;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.util.LocaleHelper;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

import java.util.List;

public class DataProvider extends ContentProvider {

    private static final String TAG = LogUtils.makeLogTag(DataProvider.class);

    /**
     * Clients reach this provider through content URIs under this authority. The three public URI
     * constants and the matcher are all built from it and the path constants, so they stay in
     * step.
     */
    public static final String AUTHORITY = "de.norvifen.kiosk.provider.data";

    private static final int CODE_SETTINGS = 1;

    private static final String PATH_SETTINGS = "settings";
    public static final Uri URI_SETTINGS = Uri.parse("content://" + AUTHORITY + "/" + PATH_SETTINGS);
    private static final String COLUMN_SETTINGS_ID = "_id";
    private static final String COLUMN_SETTINGS_SITENAME = "sitename";
    private static final String COLUMN_SETTINGS_ROOMNAME = "roomname";
    private static final String COLUMN_SETTINGS_PHONENUMBER = "phonenumber";
    private static final String COLUMN_SETTINGS_PHONEVOLUMEGAIN = "phonevolumegain";
    private static final String COLUMN_SETTINGS_PHONEMICROPHONEGAIN = "phonemicrophonegain";
    private static final String COLUMN_SETTINGS_SIPKEEPALIVE = "sipkeepalive";
    private static final String COLUMN_SETTINGS_DONOTDISTURB = "donotdisturb";
    private static final String COLUMN_SETTINGS_INTERNALCALLINFORMATION = "internalcallinformation";
    private static final String COLUMN_SETTINGS_EXTERNALCALLINFORMATION = "externalcallinformation";
    private static final String COLUMN_SETTINGS_LANGUAGECODE = "languagecode";

    private static final int CODE_PHONE_ACCOUNT = 8;
    private static final int CODE_PHONE_SPEEDDIAL = 9;
    private static final int CODE_PHONE_SPEEDDIAL_ID = 10;

    private static final String PATH_PHONE_ACCOUNT = "phone/account";
    public static final Uri URI_PHONE_ACCOUNT = Uri.parse("content://" + AUTHORITY + "/" + PATH_PHONE_ACCOUNT);
    private static final String COLUMN_ACCOUNT_ID = "_id";
    private static final String COLUMN_ACCOUNT_USERNAME = "username";
    private static final String COLUMN_ACCOUNT_DOMAIN = "domain";
    private static final String COLUMN_ACCOUNT_PASSWORD = "password";
    private static final String COLUMN_ACCOUNT_AUTHUSERNAME = "authusername";
    private static final String COLUMN_ACCOUNT_TRANSPORTPROTOCOL = "transportprotocol";
    private static final String COLUMN_ACCOUNT_REALM = "realm";
    private static final String COLUMN_ACCOUNT_SRTP = "srtp";

    private static final String PATH_PHONE_SPEEDDIAL = "phone/speeddial";
    public static final Uri URI_PHONE_SPEEDDIAL = Uri.parse("content://" + AUTHORITY + "/" + PATH_PHONE_SPEEDDIAL);
    private static final String COLUMN_SPEEDDIAL_ID = "_id";
    private static final String COLUMN_SPEEDDIAL_NAME = "name";
    private static final String COLUMN_SPEEDDIAL_NUMBER = "number";
    private static final String COLUMN_SPEEDDIAL_ICON = "icon";
    private static final String COLUMN_SPEEDDIAL_SYMBOL = "symbol";
    private static final String COLUMN_SPEEDDIAL_COLOR = "color";

    /**
     * A URI that matches no path yields NO_MATCH, which query turns into an
     * IllegalArgumentException.
     */
    static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(AUTHORITY, PATH_PHONE_ACCOUNT, CODE_PHONE_ACCOUNT);
        uriMatcher.addURI(AUTHORITY, PATH_PHONE_SPEEDDIAL, CODE_PHONE_SPEEDDIAL);
        uriMatcher.addURI(AUTHORITY, PATH_PHONE_SPEEDDIAL + "/#", CODE_PHONE_SPEEDDIAL_ID);
        uriMatcher.addURI(AUTHORITY, PATH_SETTINGS, CODE_SETTINGS);
    }

    @Override
    public boolean onCreate() {
        // No setup happens here, because each query reads preferences directly.
        return false;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.v(TAG, "query " + uri.toString());
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setDistinct(true);

        Cursor c;
        // Only the account, speed-dial and settings codes lead to a cursor; any other code falls
        // through to the default.
        switch (uriMatcher.match(uri)) {
            case CODE_PHONE_ACCOUNT:
                c = queryPhoneAccounts(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case CODE_PHONE_SPEEDDIAL:
                c = queryPhoneSpeedDials(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case CODE_SETTINGS:
                c = querySettings(uri, projection, selection, selectionArgs, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // make sure that potential listeners are getting notified
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    private Cursor queryPhoneAccounts(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The order of this array fixes the cursor's column order, and the row array below must
        // list its values in the same order.
        String[] columnnames = new String[]{
                COLUMN_ACCOUNT_ID,
                COLUMN_ACCOUNT_USERNAME,
                COLUMN_ACCOUNT_DOMAIN,
                COLUMN_ACCOUNT_PASSWORD,
                COLUMN_ACCOUNT_AUTHUSERNAME,
                COLUMN_ACCOUNT_TRANSPORTPROTOCOL,
                COLUMN_ACCOUNT_REALM,
                COLUMN_ACCOUNT_SRTP
        };
        MatrixCursor cursor = new MatrixCursor(columnnames);

        String username = PrefUtils.getSipUsername();
        String password = PrefUtils.getSipPassword();
        String domain = PrefUtils.getSipDomain();
        String realm = PrefUtils.getSipRealm();
        String authusername = PrefUtils.getSipAuthUsername();
        String transportprotocol = PrefUtils.getSipTransportProtocol();
        boolean srtp = PrefUtils.getSipSrtp();

        // A row appears only if at least one of username, domain or password is set; otherwise the
        // client gets an empty cursor. The single account always has _id 0, and srtp is stored as
        // a Boolean object.
        if (username != null || domain != null || password != null)
            cursor.addRow(new Object[]{0, username, domain, password, authusername, transportprotocol,
                    realm, srtp});
        return cursor;
    }

    private Cursor queryPhoneSpeedDials(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columnnames = new String[]{
                COLUMN_SPEEDDIAL_ID,
                COLUMN_SPEEDDIAL_NAME,
                COLUMN_SPEEDDIAL_NUMBER,
                COLUMN_SPEEDDIAL_ICON,
                COLUMN_SPEEDDIAL_SYMBOL,
                COLUMN_SPEEDDIAL_COLOR
        };
        MatrixCursor cursor = new MatrixCursor(columnnames);

        List<PhoneSpeedDialResponse> speedDials = PrefUtils.getPhoneSpeedDials();
        int i = 0;
        // _id is the list position, so ids run from 0 to n-1 and shift if the stored list changes
        // order. An empty list gives an empty cursor.
        for (PhoneSpeedDialResponse speedDial : speedDials) {
            cursor.addRow(new Object[]{i, speedDial.getName(), speedDial.getNumber(), speedDial.getIcon(),
                    speedDial.getSymbol(), speedDial.getColor()});
            i++;
        }
        return cursor;
    }

    private Cursor querySettings(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Here the call-information columns come before the gain columns, unlike the order of the
        // constant declarations, and the values in addRow follow this array.
        String[] columnnames = new String[]{
                COLUMN_SETTINGS_ID,
                COLUMN_SETTINGS_SITENAME,
                COLUMN_SETTINGS_ROOMNAME,
                COLUMN_SETTINGS_PHONENUMBER,
                COLUMN_SETTINGS_INTERNALCALLINFORMATION,
                COLUMN_SETTINGS_EXTERNALCALLINFORMATION,
                COLUMN_SETTINGS_PHONEVOLUMEGAIN,
                COLUMN_SETTINGS_PHONEMICROPHONEGAIN,
                COLUMN_SETTINGS_SIPKEEPALIVE,
                COLUMN_SETTINGS_LANGUAGECODE,
                COLUMN_SETTINGS_DONOTDISTURB
        };
        MatrixCursor cursor = new MatrixCursor(columnnames);

        // The language is read first because it selects which call-information texts are returned;
        // it is also reported in the languagecode column.
        String language = LocaleHelper.getLanguage(getContext());
        String siteName = PrefUtils.getSiteName();
        String roomName = PrefUtils.getRoomName();
        String number = PrefUtils.getSipNumber();
        String internalCallInformation = PrefUtils.getSipInternalCallInformation(language);
        String externalCallInformation = PrefUtils.getSipExternalCallInformation(language);
        Float phoneVolume = PrefUtils.getPhoneVolume();
        Float phoneMicrophone = PrefUtils.getPhoneMicrophoneGain();
        Integer sipKeepalive = PrefUtils.getSipKeepAlive();
        Long doNotDisturb = PrefUtils.getDoNotDisturb();
        boolean donotdisturbflag = false;
        // The stored value is an end time in milliseconds. A time still in the future reports 1,
        // while null or a time already passed reports 0; for example, a pause set 30 minutes ago
        // for 20 minutes now reads 0.
        if (doNotDisturb != null) {
            if (doNotDisturb > System.currentTimeMillis())
                donotdisturbflag = true;
        }
        Log.v(TAG, "doNotDisturb = " + donotdisturbflag);
        // Exactly one settings row, with _id 0, is returned, and preference values that are null
        // stay null in the cursor.
        cursor.addRow(new Object[]{0, siteName, roomName, number, internalCallInformation,
                externalCallInformation, phoneVolume, phoneMicrophone, sipKeepalive, language,
                donotdisturbflag ? 1 : 0});
        return cursor;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
