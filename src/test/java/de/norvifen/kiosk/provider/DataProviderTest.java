/*
 * Stores configuration values through PrefUtils, then queries the settings, phone/account and
 * phone/speeddial paths of the data provider and compares their columns. The language comes from
 * LocaleHelper at run time and is written into the translation entries, so the translated values
 * are chosen whatever locale the test device has. The last block clears the SIP credentials and
 * moves do-not-disturb into the past. It checks that the provider's answers follow later
 * preference changes.
 */
package de.norvifen.kiosk.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import de.norvifen.kiosk.app.DeviceConfiguration;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.util.LocaleHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    /**
     * J38: the phone app reads settings, SIP account and speed dials that the configuration stored;
     * names and call information come in the app's language, and without SIP data there is no account.
     */
    @Test
    public void phoneSettingsAnswerFromStoredConfiguration() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Read from the running app so the translation entries below match the language the
        // provider answers in.
        String language = LocaleHelper.getLanguage(RuntimeEnvironment.getApplication());
        DeviceConfiguration config = GsonProvider.get().fromJson("{\"SiteName\": \"Hotel am Park\", \"RoomName\": \"101\","
                + " \"SipDomain\": \"pbx.example\", \"SipUsername\": \"room101\", \"SipPassword\": \"pw\","
                + " \"SipNumber\": \"101\", \"SipTransportProtocol\": \"TLS\", \"SipKeepAlive\": 30,"
                + " \"SipInternalCallInformation\": \"internal\", \"SipExternalCallInformation\": \"external\","
                + " \"SipTranslations\": [{\"LanguageCode\": \"" + language + "\", \"InternalCallInformation\": \"intern\"}],"
                + " \"PhoneSpeedDials\": [{\"Name\": \"Reception\", \"Number\": \"9\", \"Color\": -65536,"
                + " \"Translations\": [{\"LanguageCode\": \"" + language + "\", \"Name\": \"Rezeption\"}]}]}",
                DeviceConfiguration.class);
        // Each value is stored under its own key through PrefUtils; the provider is only ever
        // given these preferences, never the parsed object.
        PrefUtils.setSiteName(config.getSiteName());
        PrefUtils.setRoomName(config.getRoomName());
        PrefUtils.setSipDomain(config.getSipDomain());
        PrefUtils.setSipUsername(config.getSipUsername());
        PrefUtils.setSipPassword(config.getSipPassword());
        PrefUtils.setSipNumber(config.getSipNumber());
        PrefUtils.setSipTransportProtocol(config.getSipTransportProtocol());
        PrefUtils.setSipKeepAlive(config.getSipKeepAlive());
        PrefUtils.setSipInternalCallInformation(config.getSipInternalCallInformation());
        PrefUtils.setSipExternalCallInformation(config.getSipExternalCallInformation());
        PrefUtils.setSipTranslations(config.getSipTranslations());
        PrefUtils.setPhoneSpeedDialConfigurations(config.getPhoneSpeedDialConfigurations());
        // An end one hour ahead makes do-not-disturb active now, so donotdisturb reads 1.
        PrefUtils.setDoNotDisturb(System.currentTimeMillis() + 3600000);

        Cursor settings = query(resolver, "settings");
        assertEquals(1, settings.getCount());
        settings.moveToFirst();
        assertEquals("Hotel am Park", string(settings, "sitename"));
        assertEquals("101", string(settings, "roomname"));
        // phonenumber comes from SipNumber, which happens to equal the room name here, both 101.
        assertEquals("101", string(settings, "phonenumber"));
        // The translation for the current language replaces the base internal text; the external
        // text has no translation and keeps its base value.
        assertEquals("intern", string(settings, "internalcallinformation"));
        assertEquals("external", string(settings, "externalcallinformation"));
        assertEquals(30, settings.getInt(settings.getColumnIndexOrThrow("sipkeepalive")));
        assertEquals(language, string(settings, "languagecode"));
        assertEquals(1, settings.getInt(settings.getColumnIndexOrThrow("donotdisturb")));

        Cursor account = query(resolver, "phone/account");
        assertEquals(1, account.getCount());
        account.moveToFirst();
        assertEquals("room101", string(account, "username"));
        assertEquals("pbx.example", string(account, "domain"));
        assertEquals("pw", string(account, "password"));
        assertEquals("TLS", string(account, "transportprotocol"));

        Cursor speedDials = query(resolver, "phone/speeddial");
        assertEquals(1, speedDials.getCount());
        speedDials.moveToFirst();
        // The speed dial's name is taken from its translation for the current language, not from
        // the base Name.
        assertEquals("Rezeption", string(speedDials, "name"));
        assertEquals("9", string(speedDials, "number"));
        // The colour int passes through unchanged, sign included.
        assertEquals(-65536, speedDials.getInt(speedDials.getColumnIndexOrThrow("color")));

        // With username, domain and password cleared, the account path returns no row at all.
        PrefUtils.setSipUsername(null);
        PrefUtils.setSipDomain(null);
        PrefUtils.setSipPassword(null);
        // An end one second in the past means do-not-disturb has expired, so the flag reads 0.
        PrefUtils.setDoNotDisturb(System.currentTimeMillis() - 1000);
        assertEquals(0, query(resolver, "phone/account").getCount());
        Cursor quiet = query(resolver, "settings");
        assertTrue(quiet.moveToFirst());
        assertEquals(0, quiet.getInt(quiet.getColumnIndexOrThrow("donotdisturb")));
    }

    /**
     * Passes no projection, selection or sort order, so each path's default rows and columns come
     * back.
     */
    private static Cursor query(ContentResolver resolver, String path) {
        return resolver.query(Uri.parse("content://de.norvifen.kiosk.provider.data/" + path), null, null, null, null);
    }

    /**
     * getColumnIndexOrThrow makes a missing column fail the test instead of reading index -1.
     */
    private static String string(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}
