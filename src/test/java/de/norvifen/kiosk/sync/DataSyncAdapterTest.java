package de.norvifen.kiosk.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import de.norvifen.kiosk.TestBackend;
import de.norvifen.kiosk.TestProcess;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.database.DatabaseHelper;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.provider.CacheDataProvider;
import de.norvifen.kiosk.provider.MicroOrmProvider;
import stub.backend.BackendServer;

/**
 * J40: the content sync, run as the sync manager runs it, through the binder of DataSyncService,
 * on a device configured against the stand-in backend (stubs/server/seed.json).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en")
public class DataSyncAdapterTest {

	private static final List<String> SYNC_ACTIONS = Arrays.asList(DataSyncAdapter.SYNC_STARTED_ACTION,
			DataSyncAdapter.SYNC_DONE_ACTION, DataSyncAdapter.SYNC_ERROR_ACTION);

	private AppContext app;
	private BackendServer server;

	@Before
	public void setUp() {
		server = TestBackend.start();
		app = (AppContext) RuntimeEnvironment.getApplication();
		TestProcess.fresh(app);
	}

	@Test
	public void syncFillsTheCacheFromTheServer() throws Exception {
		// The system finds the adapter's service and the account's authenticator by their actions.
		assertEquals(DataSyncService.class.getName(), service("android.content.SyncAdapter"));
		assertEquals(AuthenticatorService.class.getName(), service("android.accounts.AccountAuthenticator"));
		Account account = TestSync.configure(app);
		// The configuration load asked for a sync now and for periodic ones.
		assertTrue(ShadowContentResolver.getStatus(account, CacheDataProvider.AUTHORITY).syncRequests > 0);
		assertEquals(1, ContentResolver.getPeriodicSyncs(account, CacheDataProvider.AUTHORITY).size());

		TestSync.sync(account, server);

		assertEquals(Arrays.asList(DataSyncAdapter.SYNC_STARTED_ACTION, DataSyncAdapter.SYNC_DONE_ACTION), syncBroadcasts());
		// The device locale is English.
		assertEquals(2, PrefUtils.getLanguageId());
		assertTrue(ids("language").containsAll(ids(1, 2)));
		assertTrue(ids("menuitem").containsAll(ids(1, 2, 3)));
		assertTrue(ids("contentitem").containsAll(ids(101, 102, 103)));
		assertTrue(ids("contentitemdocument").contains(201L));
		assertTrue(ids("contentitemopeninghours").contains(301L));
		assertTrue(ids("product").containsAll(ids(501, 502)));
		assertTrue(ids("producttype").containsAll(ids(1, 2)));
		assertTrue(ids("message").containsAll(ids(1, 2)));
		assertTrue(ids("ratingitem").containsAll(ids(1, 2)));
		assertTrue(ids("conference").contains(601L));

		// Translations per language: old API (menu item) and new API (message).
		assertEquals("Hotelinfo", translation("menuitem", 2, 1, "name"));
		assertEquals("Hotel info", translation("menuitem", 2, 2, "name"));
		assertEquals("Willkommen", translation("message", 1, 1, "name"));
		assertEquals("Welcome", translation("message", 1, 2, "name"));
		// As the screens read them: in the chosen language, with the downloaded files.
		String[] menuItem = row(CacheDataProvider.URI_MENUITEM, MenuItem.class, 2, "name", CacheDataProvider.COLUMN_IMAGE_FILENAME);
		assertEquals("Hotel info", menuItem[0]);
		assertTrue(new File(menuItem[1]).isFile());
		String[] message = row(CacheDataProvider.URI_MESSAGE, Message.class, 1, "name", CacheDataProvider.COLUMN_IMAGE_FILENAME);
		assertEquals("Welcome", message[0]);
		assertTrue(new File(message[1]).isFile());
		String[] content = row(CacheDataProvider.URI_CONTENTITEM, ContentItem.class, 103, "name", CacheDataProvider.COLUMN_DOCUMENT_FILENAME);
		assertEquals("House rules", content[0]);
		assertTrue(new File(content[1]).isFile());

		// A code the server no longer knows ends the sync with an error.
		PrefUtils.setCode("REVOKED");
		shadowOf(app).clearBroadcastIntents();
		TestSync.sync(account, server);
		assertEquals(Arrays.asList(DataSyncAdapter.SYNC_STARTED_ACTION, DataSyncAdapter.SYNC_ERROR_ACTION), syncBroadcasts());
	}

	@Test
	public void rowsMissingFromTheServerArePruned() throws Exception {
		// A site without conferences.
		Account account = TestSync.configure(app, "NOCONF1");
		// Left by an earlier sync: a menu item (old API) and a message (new API) with a
		// translation each, and a conference schedule.
		insert(CacheDataProvider.URI_MENUITEM, 9999, "name", "Sauna");
		insert(CacheDataProvider.URI_MESSAGE, 9999, "name", "Sauna");
		insert(CacheDataProvider.URI_CONFERENCESCHEDULE, 9999, "name", "Keynote");
		for (String table : Arrays.asList("menuitem", "message")) {
			ContentValues cv = new ContentValues();
			cv.put("itemtable", table);
			cv.put("itemid", 9999);
			cv.put("languageid", 2);
			cv.put("columnname", "name");
			cv.put("value", "Sauna");
			app.getContentResolver().insert(CacheDataProvider.URI_TRANSLATION, cv);
		}

		TestSync.sync(account, server);

		assertFalse(ids("menuitem").contains(9999L));
		assertTrue(ids("menuitem").contains(2L));
		assertFalse(ids("message").contains(9999L));
		assertTrue(ids("message").contains(1L));
		assertNull(translation("menuitem", 9999, 2, "name"));
		assertNull(translation("message", 9999, 2, "name"));
		// The server's empty list empties the table.
		assertTrue(ids("conferenceschedule").isEmpty());
	}

	@Test
	public void defaultLanguageTranslationOverwritesBaseColumns() throws Exception {
		Account account = TestSync.configure(app);
		// A site whose default language is English, while the old API sends the base values in
		// German; no configuration reload may bring the default back meanwhile.
		PrefUtils.setAutoConfigUpdate(false);
		PrefUtils.setDefaultLanguageId(2L);

		TestSync.sync(account, server);

		// The base column itself, as read when no translation exists for the chosen language.
		try (DatabaseHelper database = new DatabaseHelper(app);
				Cursor c = database.getReadableDatabase()
						.query("menuitem", new String[] { "name" }, "_id=?", new String[] { "2" }, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("Hotel info", c.getString(0));
		}
		// Every language, the default one too, is kept in the translation table as well.
		assertEquals("Hotelinfo", translation("menuitem", 2, 1, "name"));
		assertEquals("Hotel info", translation("menuitem", 2, 2, "name"));
	}

	@Test
	public void syncKeepsEveryItemsOptionsAndTheServersSequences() throws Exception {
		Account account = TestSync.configure(app);
		// Assignments stored by an earlier sync, before the server changed their sequences.
		ContentValues cv = new ContentValues();
		cv.put("contentid", 102);
		cv.put("productid", 501);
		cv.put("sequence", 9);
		app.getContentResolver().insert(CacheDataProvider.URI_PRODUCTASSIGNMENT, cv);
		cv = new ContentValues();
		cv.put("messageid", 1);
		cv.put("productid", 501);
		cv.put("sequence", 9);
		app.getContentResolver().insert(CacheDataProvider.URI_PRODUCTASSIGNMENT, cv);

		TestSync.sync(account, server);

		// Both selection items keep their options, each option stamped with its own item.
		try (DatabaseHelper database = new DatabaseHelper(app);
				Cursor c = database.getReadableDatabase().query("ratingitemoption", new String[] { "_id", "ratingitemuuid" },
						null, null, null, null, "_id")) {
			List<String> options = new ArrayList<>();
			while (c.moveToNext()) {
				options.add(c.getLong(0) + ":" + c.getString(1));
			}
			assertEquals(Arrays.asList("1:ri-2", "2:ri-2", "3:ri-3"), options);
		}
		assertEquals(Integer.valueOf(1), sequence("contentid=102 AND productid=501"));
		assertEquals(Integer.valueOf(1), sequence("messageid=1 AND productid=501"));

		// Synced rows handed on in a Parcel keep their ids.
		MenuItem menuItem = parcelled(cached(CacheDataProvider.URI_MENUITEM, MenuItem.class, 2), MenuItem.CREATOR);
		assertEquals(2, menuItem.getId());
		assertEquals("Hotel info", menuItem.name);
		ProductType productType = parcelled(cached(CacheDataProvider.URI_PRODUCTTYPE, ProductType.class, 2), ProductType.CREATOR);
		assertEquals(2, productType.getId());
		assertEquals("Spa", productType.name);
	}

	private Integer sequence(String where) {
		try (DatabaseHelper database = new DatabaseHelper(app);
				Cursor c = database.getReadableDatabase().query("productassignment", new String[] { "sequence" }, where,
						null, null, null, null)) {
			assertTrue(c.moveToFirst());
			return c.getInt(0);
		}
	}

	private <T> T cached(Uri uri, Class<T> model, long id) {
		try (Cursor c = app.getContentResolver().query(uri, MicroOrmProvider.get().getProjection(model), "_id=?",
				new String[] { String.valueOf(id) }, null)) {
			assertTrue(c.moveToFirst());
			return MicroOrmProvider.get().fromCursor(c, model);
		}
	}

	private static <T extends Parcelable> T parcelled(T item, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		try {
			item.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			return creator.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}

	private String service(String action) {
		return app.getPackageManager().resolveService(new Intent(action).setPackage(app.getPackageName()), 0).serviceInfo.name;
	}

	private List<String> syncBroadcasts() {
		List<String> result = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (SYNC_ACTIONS.contains(intent.getAction())) {
				result.add(intent.getAction());
			}
		}
		return result;
	}

	private Set<Long> ids(String table) {
		return new HashSet<>(app.getDatabaseUtil().selectIds(table));
	}

	private static Set<Long> ids(long... ids) {
		Set<Long> result = new HashSet<>();
		for (long id : ids) {
			result.add(id);
		}
		return result;
	}

	private void insert(Uri uri, long id, String column, String value) {
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put(column, value);
		app.getContentResolver().insert(uri, cv);
	}

	private String translation(String table, long itemId, long languageId, String column) {
		try (Cursor c = app.getContentResolver().query(CacheDataProvider.URI_TRANSLATION, new String[] { "value" },
				"itemtable=? AND itemid=? AND languageid=? AND columnname=?",
				new String[] { table, String.valueOf(itemId), String.valueOf(languageId), column }, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/**
	 * The column in the chosen language and the file the provider joins in, as the screens read
	 * them.
	 */
	private String[] row(Uri uri, Class<?> model, long id, String column, String fileColumn) {
		try (Cursor c = app.getContentResolver().query(uri, MicroOrmProvider.get().getProjection(model), "_id=?",
				new String[] { String.valueOf(id) }, null)) {
			assertTrue(c.moveToFirst());
			return new String[] { c.getString(c.getColumnIndexOrThrow(column)), c.getString(c.getColumnIndexOrThrow(fileColumn)) };
		}
	}
}
