package de.norvifen.kiosk.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.sync.ContentItem;
import de.norvifen.kiosk.sync.Language;
import de.norvifen.kiosk.ui.common.CursorSyncedList;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The local content cache: rows written through content://de.norvifen.kiosk.provider.cache/... as the sync writes
 * them, read back through the provider's queries and AppContext's synced lists.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheDataProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * J39: a content item inserted with its media and translations into the running app's cache shows up in
     * AppContext's content list with base values, switches to the chosen language's values (the document file
     * following the translated hash), and leaves the list when its row is deleted.
     */
    @Test
    public void contentListFollowsInsertsLanguageAndDeletes() {
        CursorSyncedList<ContentItem> items = AppContext.getInstance().getContentItems();
        AtomicInteger loads = new AtomicInteger();
        items.addListener(list -> loads.incrementAndGet());
        await(() -> loads.get() == 2); // once on adding, once for the load at app start (empty cache)

        resolver.insert(CacheDataProvider.URI_MEDIA, media("h-img", "spa.png"));
        resolver.insert(CacheDataProvider.URI_MEDIA, media("h-doc-en", "spa-en.pdf"));
        resolver.insert(CacheDataProvider.URI_TRANSLATION, translation("contentitem", 7, 2, "text", "Welcome"));
        resolver.insert(CacheDataProvider.URI_TRANSLATION, translation("contentitem", 7, 2, "documenthash", "h-doc-en"));
        ContentItem item = new ContentItem();
        item.setId(7);
        item.name = "Spa";
        item.text = "Willkommen";
        item.imageHash = "h-img";
        item.documentHash = "h-doc-de";
        item.sequence = 1;
        resolver.insert(CacheDataProvider.URI_CONTENTITEM, MicroOrmProvider.get().toContentValues(item));

        await(() -> items.size() == 1 && "Willkommen".equals(items.get(0).text));

        PrefUtils.setLanguageId(2);
        await(() -> "Welcome".equals(items.get(0).text));
        assertEquals("Spa", items.get(0).name);
        assertEquals("spa.png", items.get(0).imageFile);
        assertEquals("spa-en.pdf", items.get(0).documentFile);

        resolver.delete(CacheDataProvider.URI_CONTENTITEM, "_id=?", new String[]{"7"});
        await(items::isEmpty);
    }

    /** A list made over a table that already holds rows shows them with no later change. */
    @Test
    public void listOverAFilledTableShowsItsRows() {
        resolver.insert(CacheDataProvider.URI_LANGUAGE, language(1, "de", "Deutsch"));
        CursorSyncedList<Language> languages = CursorSyncedList.create(resolver, CacheDataProvider.URI_LANGUAGE,
                MicroOrmProvider.get().getProjection(Language.class), null, null, null,
                cursor -> MicroOrmProvider.get().fromCursor(cursor, Language.class));
        await(() -> languages.size() == 1 && "Deutsch".equals(languages.get(0).name));
    }

    /**
     * A listener added on the UI thread while a requery calls the listeners on its worker thread: the
     * requery still reaches every listener it started with.
     */
    @Test
    public void listenerAddedWhileARequeryCallsTheListeners() {
        CursorSyncedList<Language> languages = AppContext.getInstance().getLanguages();
        AtomicBoolean armed = new AtomicBoolean();
        CompletableFuture<Void> calling = new CompletableFuture<>();
        CompletableFuture<Void> added = new CompletableFuture<>();
        languages.addListener(list -> {
            if (armed.getAndSet(false)) {
                calling.complete(null);
                added.completeOnTimeout(null, 30, TimeUnit.SECONDS).join();
            }
        });
        AtomicInteger loads = new AtomicInteger();
        languages.addListener(list -> loads.incrementAndGet());
        await(() -> loads.get() == 2); // once on adding, once for the load at app start

        armed.set(true);
        resolver.insert(CacheDataProvider.URI_LANGUAGE, language(1, "de", "Deutsch"));
        await(calling::isDone);
        languages.addListener(list -> { });
        added.complete(null);
        await(() -> loads.get() == 3);
    }

    /**
     * A translated column shows the chosen language's value and falls back to the stored value when that language
     * has no row or a null value for it; a bare _id selection still works with the joins. Language names are
     * translated into the language itself.
     */
    @Test
    public void translatedColumnsFallBackToTheBaseValue() {
        resolver.insert(CacheDataProvider.URI_COUNTRY, country(1, "Deutschland"));
        resolver.insert(CacheDataProvider.URI_COUNTRY, country(2, "Frankreich"));
        resolver.insert(CacheDataProvider.URI_COUNTRY, country(3, "Italien"));
        resolver.insert(CacheDataProvider.URI_TRANSLATION, translation("country", 1, 2, "name", "Germany"));
        resolver.insert(CacheDataProvider.URI_TRANSLATION, translation("country", 2, 3, "name", "France"));
        resolver.insert(CacheDataProvider.URI_TRANSLATION, translation("country", 3, 2, "name", null));
        resolver.insert(CacheDataProvider.URI_LANGUAGE, language(1, "de", "Deutsch"));
        resolver.insert(CacheDataProvider.URI_LANGUAGE, language(2, "en", "Englisch"));
        resolver.insert(CacheDataProvider.URI_TRANSLATION, translation("language", 2, 2, "name", "English"));
        resolver.insert(CacheDataProvider.URI_TRANSLATION, translation("language", 1, 2, "name", "German"));

        PrefUtils.setLanguageId(2);
        Map<Long, String> countries = names(CacheDataProvider.URI_COUNTRY, "enabled=?", "1");
        assertEquals("Germany", countries.get(1L));
        assertEquals("Frankreich", countries.get(2L));
        assertEquals("Italien", countries.get(3L));
        assertEquals("{1=Germany}", names(CacheDataProvider.URI_COUNTRY, "_id=?", "1").toString());

        PrefUtils.setLanguageId(4);
        assertEquals("{1=Deutschland, 2=Frankreich, 3=Italien}",
                names(CacheDataProvider.URI_COUNTRY, null).toString());

        assertEquals("{1=Deutsch, 2=English}", names(CacheDataProvider.URI_LANGUAGE, null).toString());
    }

    private Map<Long, String> names(Uri uri, String selection, String... args) {
        Map<Long, String> names = new TreeMap<>();
        try (Cursor cursor = resolver.query(uri, new String[]{"_id", "name"}, selection, args, null)) {
            while (cursor.moveToNext()) {
                names.put(cursor.getLong(0), cursor.getString(1));
            }
        }
        return names;
    }

    private static ContentValues translation(String table, long itemId, long languageId, String column, String value) {
        ContentValues values = new ContentValues();
        values.put("itemtable", table);
        values.put("itemid", itemId);
        values.put("languageid", languageId);
        values.put("columnname", column);
        values.put("value", value);
        return values;
    }

    private static ContentValues media(String hash, String filename) {
        ContentValues values = new ContentValues();
        values.put("hash", hash);
        values.put("filename", filename);
        return values;
    }

    private static ContentValues country(long id, String name) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("code", name.substring(0, 2).toUpperCase());
        values.put("name", name);
        values.put("enabled", 1);
        return values;
    }

    private static ContentValues language(long id, String code, String name) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("code", code);
        values.put("name", name);
        return values;
    }

    /** Runs the main looper (change notifications) until the list's background requery shows the condition. */
    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                sleep(); // the list frees its requery permit just after it changes
                return;
            }
            sleep();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
