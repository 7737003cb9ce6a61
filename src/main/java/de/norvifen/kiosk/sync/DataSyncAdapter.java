/*
 * Copies reference data from a remote API into the app's content-provider cache during an Android
 * sync and broadcasts when the sync starts, finishes or fails. onPerformSync works through the
 * datasets one after another and blocks until each base list is stored. Newer endpoints go through
 * handleApiRequest, which upserts typed items by _id, deletes rows the server no longer returns
 * and then fetches translations per language. Older endpoints go through handleOldApi, which does
 * the same with Volley string requests, Gson parsing, an optional translation endpoint and media
 * hashes. The two downloadFile methods fetch media and record them in the media table, and
 * handleTranslationContentValues upserts translation rows; translation and media requests are only
 * queued, not awaited, so they can still be running after the sync returns.
 */
package de.norvifen.kiosk.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.annimon.stream.Collectors;
import com.annimon.stream.Objects;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import de.norvifen.kiosk.annotation.Translatable;
import de.norvifen.kiosk.api.ApiRequest;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.database.DatabaseUtil;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.provider.CacheDataProvider;
import de.norvifen.kiosk.provider.GsonProvider;
import de.norvifen.kiosk.provider.MicroOrmProvider;
import de.norvifen.kiosk.util.LocaleHelper;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;
import de.norvifen.kiosk.util.Util;
import de.norvifen.kiosk.volley.DocumentDataRequest;

import io.reactivex.Observable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.chalup.microorm.MicroOrm;
import org.chalup.microorm.annotations.Column;

/**
 * Sync adapter holding two Volley queues: requestQueue carries the list, translation and
 * assignment requests, and imageQueue carries only the DocumentDataRequest downloads, so media
 * traffic is queued apart from the JSON calls.
 */
public class DataSyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Log tag shared by every log call in this class and in its inner listeners.
     */
    static final String TAG = LogUtils.makeLogTag(DataSyncAdapter.class);

    private static final String APIURL = "https://view.kiosk-api.example/api";
    /**
     * Actions for the broadcasts sent from onPerformSync. STARTED goes out before the first
     * request, DONE only after both assignment syncs have returned, and ERROR whenever the outer
     * catch is reached. None of the three is sent when the app is not in native mode.
     */
    public static final String SYNC_STARTED_ACTION = "de.betterspace.sync.STARTED";
    public static final String SYNC_DONE_ACTION = "de.betterspace.sync.DONE";
    public static final String SYNC_ERROR_ACTION = "de.betterspace.sync.ERROR";

    /**
     * Queue for every StringRequest: item lists, their translation endpoints and the two
     * product-assignment endpoints.
     */
    final RequestQueue requestQueue;
    /**
     * Second queue used only for document downloads, which set their own retry policy and have
     * response caching turned off.
     */
    final RequestQueue imageQueue;
    final ContentResolver contentResolver;
    final DatabaseUtil databaseUtil;
    /**
     * Maps annotated model classes to ContentValues and cursor rows back to objects; it drives the
     * upserts in both sync paths and reads the stored product assignments.
     */
    final MicroOrm microOrm = MicroOrmProvider.get();

    /**
     * Initializes Firebase before anything else and creates both queues. The context returned by
     * getContext() is cast to AppContext to reach the shared DatabaseUtil, so the context passed
     * in must be that application class, or the cast throws ClassCastException.
     */
    public DataSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        FirebaseApp.initializeApp(context);
        requestQueue = Volley.newRequestQueue(context);
        imageQueue = Volley.newRequestQueue(context);
        this.databaseUtil = ((AppContext) getContext()).getDatabaseUtil();
        contentResolver = getContext().getContentResolver();
    }

    /**
     * Same setup as the two-argument constructor; allowParallelSyncs is only passed on to the
     * framework.
     */
    public DataSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        FirebaseApp.initializeApp(context);
        requestQueue = Volley.newRequestQueue(context);
        imageQueue = Volley.newRequestQueue(context);
        this.databaseUtil = ((AppContext) getContext()).getDatabaseUtil();
        contentResolver = getContext().getContentResolver();
    }

    /**
     * Called by the sync framework on its own worker thread, which is why every step may block.
     * Languages are fetched first because the resulting list drives the per-language translation
     * requests of every later call. Exceptions rethrown by blockingGet or blockingSubscribe,
     * including errors passed to an emitter, end in the outer catch, which stops the remaining
     * steps and sends SYNC_ERROR_ACTION instead of SYNC_DONE_ACTION.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Log.d(TAG, "onPerformSync");
        try {
            if (PrefUtils.isNative()) {
                getContext().sendBroadcast(new Intent().setAction(DataSyncAdapter.SYNC_STARTED_ACTION));

                // This first call passes an empty language list, so it only stores the languages
                // and fetches no translations; blockingGet materializes the items because the list
                // is needed by every request below.
                List<Language> languages = handleApiRequest(ApiRequest.getLanguages(), CacheDataProvider.URI_LANGUAGE, Collections.emptyList())
                        .cast(Language.class)
                        .toList()
                        .blockingGet();
                // Aligns the stored language id with the device locale: it takes the first
                // language whose code equals LocaleHelper.getLanguage and writes its id only when
                // that differs from the stored one. Example: the locale gives "de", stored id 1, a
                // language with code "de" and id 2 exists, so setLanguageId(2) runs; with stored
                // id 2 the second filter drops it and nothing is written.
                Stream.of(languages)
                        .filter(l -> Objects.equals(l.code, LocaleHelper.getLanguage(getContext())))
                        .filter(l -> !Objects.equals(l.getId(), PrefUtils.getLanguageId()))
                        .findFirst()
                        .ifPresent(l -> PrefUtils.setLanguageId(l.getId()));

                // Each blockingSubscribe waits only for the base items to be stored and emitted;
                // the translation requests started in handleApiRequest's doFinally run on their
                // own subscriptions and may finish later.
                handleApiRequest(ApiRequest.getAgeTypes(), CacheDataProvider.URI_AGETYPE, languages).blockingSubscribe();
                handleApiRequest(ApiRequest.getChildCountTypes(), CacheDataProvider.URI_CHILDCOUNTTYPE, languages).blockingSubscribe();
                handleApiRequest(ApiRequest.getCountries(), CacheDataProvider.URI_COUNTRY, languages).blockingSubscribe();
                // Languages are requested a second time, now with the full list, so that their own
                // translated names are fetched and stored as well.
                handleApiRequest(ApiRequest.getLanguages(), CacheDataProvider.URI_LANGUAGE, languages).blockingSubscribe();
                // After the messages are stored, each message carrying an image document uuid
                // starts a download through downloadFile(String), which does nothing when the
                // media table already holds a row with that uuid.
                handleApiRequest(ApiRequest.getMessages(), CacheDataProvider.URI_MESSAGE, languages)
                        .cast(Message.class)
                        .filter(i -> i.imageDocumentUuid != null)
                        .doOnNext(i -> downloadFile(i.imageDocumentUuid))
                        .blockingSubscribe();
                handleApiRequest(ApiRequest.getProductTypes(), CacheDataProvider.URI_PRODUCTTYPE, languages).blockingSubscribe();
                // Only rating items of type SELECTION get options. For each one a nested request
                // stores its options with the selection "ratingitemuuid=?", so its delete pass
                // covers only rows already tied to that item. The nested chain is started with
                // subscribe(), so the outer blockingSubscribe does not wait for it.
                handleApiRequest(ApiRequest.getRatingItems(), CacheDataProvider.URI_RATINGITEM, languages)
                        .cast(RatingItem.class)
                        .filter(i -> i.getRatingItemType() == RatingItemType.SELECTION)
                        .doOnNext(i ->
                                handleApiRequest(ApiRequest.getRatingItemOptions(i), CacheDataProvider.URI_RATINGITEMOPTION, languages, "ratingitemuuid=?", new String[] { i.getUuid() })
                                        .cast(RatingItemOption.class)
                                        .doOnNext(j -> {
                                            // Ties the option row, matched by its uuid column, to
                                            // the parent rating item's uuid after it has been
                                            // upserted; this column is what the scoped selection
                                            // above matches.
                                            ContentValues cv = new ContentValues();
                                            cv.put("ratingitemuuid", i.getUuid());

                                            contentResolver.update(CacheDataProvider.URI_RATINGITEMOPTION, cv, String.format("%s=?", "uuid"), new String[] { String.valueOf(j.getUuid()) });
                                        }).subscribe())
                        .blockingSubscribe();
                // The remaining typed endpoints follow the same pattern: upsert by _id, delete
                // vanished rows, then translations for every language in the list.
                handleApiRequest(ApiRequest.getRatingItemGroups(), CacheDataProvider.URI_RATINGITEMGROUP, languages).blockingSubscribe();
                handleApiRequest(ApiRequest.getSalutations(), CacheDataProvider.URI_SALUTATION, languages).blockingSubscribe();
                handleApiRequest(ApiRequest.getThemes(), CacheDataProvider.URI_THEME, languages).blockingSubscribe();
                handleApiRequest(ApiRequest.getTravelCompanionTypes(), CacheDataProvider.URI_TRAVELCOMPANIONTYPE, languages).blockingSubscribe();
                handleApiRequest(ApiRequest.getTravelDurationTypes(), CacheDataProvider.URI_TRAVELDURATIONTYPE, languages).blockingSubscribe();
                handleApiRequest(ApiRequest.getTravelTypes(), CacheDataProvider.URI_TRAVELTYPE, languages).blockingSubscribe();

                // Each Pair maps a JSON key, looked up on the model field's SerializedName, to the
                // column that downloadFile updates after the download; "MenuItemId" is the key in
                // each translation row that holds the id of the menu item it belongs to.
                handleOldApi("getmenuitems", MenuItem.class, CacheDataProvider.URI_MENUITEM, "getmenuitemtranslations", "MenuItemId", Collections.singletonList(Pair.create("ImageHash", "imagehash")))
                        .blockingSubscribe();

                // Geo contents carry both an image hash and a document hash, so up to two
                // downloads are queued per item while the response is parsed.
                handleOldApi("getgeocontents", ContentItem.class, CacheDataProvider.URI_CONTENTITEM, "getgeocontenttranslations", "GeoContentId", Arrays.asList(Pair.create("ImageHash", "imagehash"), Pair.create("DocumentHash", "documenthash")))
                        .doOnNext(i -> {
                            if (i.latitude != null && i.longitude != null && i.distance == null) {
                                new AsyncTask<Void, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        return null;
                                    }
                                }.execute();
                            }
                        })
                        .blockingSubscribe();
                // Content documents have a document hash but no image, and their translations are
                // joined by "GeoContentDocumentId".
                handleOldApi("getgeocontentdocuments", ContentItemDocument.class, CacheDataProvider.URI_CONTENTITEM_DOCUMENT, "getgeocontentdocumenttranslations", "GeoContentDocumentId", Collections.singletonList(Pair.create("DocumentHash", "documenthash")))
                        .blockingSubscribe();

                // With translationApi and filterName both null no translation request is made;
                // handleOldApi needs both to be non-null to fetch translations.
                handleOldApi("getconferences", Conference.class, CacheDataProvider.URI_CONFERENCE, null, null, Collections.singletonList(Pair.create("ImageHash", "imagehash")))
                        .blockingSubscribe();
                handleOldApi("getconferencerooms", ConferenceRoom.class, CacheDataProvider.URI_CONFERENCEROOM, "getconferenceroomtranslations", "ConferenceRoomId", Collections.emptyList())
                        .blockingSubscribe();
                handleOldApi("getconferenceschedules", ConferenceSchedule.class, CacheDataProvider.URI_CONFERENCESCHEDULE, null, null, Collections.emptyList())
                        .blockingSubscribe();
                handleOldApi("getgeocontentopeninghours", ContentItemOpeningHours.class, CacheDataProvider.URI_CONTENTITEMOPENINGHOURS, null, null, Collections.emptyList())
                        .blockingSubscribe();
                handleOldApi("getgreetingcardtemplates", GreetingCardTemplate.class, CacheDataProvider.URI_GREETINGCARDTEMPLATE, null, null, Collections.singletonList(Pair.create("ImageHash", "imagehash")))
                        .blockingSubscribe();
                // Products and product types both use the translation endpoint, keyed by
                // "ProductId" and "ProductTypeId".
                handleOldApi("getproducts", Product.class, CacheDataProvider.URI_PRODUCT, "getproducttranslations", "ProductId", Collections.emptyList())
                        .blockingSubscribe();
                // Product types were already synced through the typed API into the same URI; this
                // later pass overwrites matching rows, and its delete pass removes ids missing
                // from this response.
                handleOldApi("getproducttypes", ProductType.class, CacheDataProvider.URI_PRODUCTTYPE, "getproducttypetranslations", "ProductTypeId", Collections.emptyList())
                        .blockingSubscribe();
                handleOldApi("getconfirmationtypes", ConfirmationType.class, CacheDataProvider.URI_CONFIRMATONTYPE, "getconfirmationtypetranslations", "ConfirmationTypeId", Collections.emptyList())
                        .blockingSubscribe();

                // Content-to-product assignments have no single id, so they are diffed by the
                // (contentid, productid) pair instead of _id. The emitter completes or fails only
                // from the Volley callbacks, which keeps blockingSubscribe waiting for the
                // response. Example: stored (c1,p1) and (c2,p2), response (c1,p1,seq 3) and
                // (c3,p1,seq 1) gives (c1,p1) updated to sequence 3, (c2,p2) deleted and (c3,p1)
                // inserted.
                Observable.create(emitter -> {
                    Log.d(TAG, "sync ContentProductAssignments");

                    // The code is URL-encoded as UTF-8 before it goes into the query string; the
                    // listener hands parsing and all provider writes to AsyncListener's background
                    // task.
                    requestQueue.add(new StringRequest(
                            String.format("%s/%s?code=%s", APIURL, "getgeocontentproductassignments", URLEncoder.encode(PrefUtils.getCode(), "UTF-8")),
                            new AsyncListener<String>() {

                                @Override
                                public void doOnResponse(String response) {
                                    try {
                                        Gson gson = GsonProvider.get();
                                        JsonObject result = gson.fromJson(response, JsonObject.class);
                                        // A response without "Items" still completes the emitter
                                        // and leaves the stored assignments untouched.
                                        if (result.has("Items")) {
                                            JsonArray items = result.getAsJsonArray("Items");
                                            List<ProductAssignment> newAssignments = Stream.of(items.iterator())
                                                    .map(a -> gson.fromJson(a, ProductAssignment.class))
                                                    .toList();

                                            // Stream.ofNullable makes a null cursor yield no
                                            // stored rows, so every new assignment is then
                                            // inserted. The cursor is closed as soon as it has
                                            // been mapped. Every row of the assignment table is
                                            // read and classified true when the response holds an
                                            // entry with an equal contentId and productId.
                                            Map<Boolean, List<ProductAssignment>> existingAssignments = Stream.of(Stream.ofNullable(contentResolver.query(CacheDataProvider.URI_PRODUCTASSIGNMENT, microOrm.getProjection(ProductAssignment.class), null, null, null))
                                                    .flatMap(c -> {
                                                        List<ProductAssignment> storedAssignments = microOrm.listFromCursor(c, ProductAssignment.class);
                                                        c.close();
                                                        return Stream.of(storedAssignments);
                                                    })
                                                    .toList())
                                                    .collect(Collectors.groupingBy(a -> Stream.of(newAssignments).anyMatch(b -> Objects.equals(b.contentId, a.contentId) && Objects.equals(b.productId, a.productId))));
                                            // groupingBy creates no key for an empty group, so
                                            // get(true) and get(false) may return null;
                                            // Stream.ofNullable turns that into an empty stream in
                                            // both the update and the insert filter.
                                            List<ProductAssignment> updateAssignments = existingAssignments.get(true);
                                            Stream.ofNullable(updateAssignments)
                                                    .map(a -> {
                                                        ContentValues cv = new ContentValues();
                                                        cv.put("contentid", a.contentId);
                                                        cv.put("productid", a.productId);
                                                        // The server's sequence; a is the stored row.
                                                        cv.put("sequence", Stream.of(newAssignments).filter(b -> Objects.equals(b.contentId, a.contentId) && Objects.equals(b.productId, a.productId)).findFirst().get().sequence);
                                                        return cv;
                                                    })
                                                    .forEach(cv -> contentResolver.update(CacheDataProvider.URI_PRODUCTASSIGNMENT, cv, String.format("%s=? and %s=?", "contentid", "productid"), new String[] { cv.getAsString("contentid"), cv.getAsString("productid") }));
                                            // Stored rows that the response no longer lists are
                                            // deleted by their pair; String.valueOf turns the ids
                                            // into selection arguments.
                                            Stream.ofNullable(existingAssignments.get(false))
                                                    .forEach(a -> contentResolver.delete(CacheDataProvider.URI_PRODUCTASSIGNMENT, String.format("%s=? and %s=?", "contentid", "productid"), new String[] { String.valueOf(a.contentId), String.valueOf(a.productId) }));
                                            // New entries whose pair matched no stored row are
                                            // inserted with the server's sequence; entries already
                                            // handled by the update pass are skipped so no pair is
                                            // inserted twice.
                                            Stream.of(newAssignments)
                                                    .filter(a -> Stream.ofNullable(updateAssignments)
                                                            .noneMatch(b -> Objects.equals(b.contentId, a.contentId) && Objects.equals(b.productId, a.productId)))
                                                    .map(a -> {
                                                        ContentValues cv = new ContentValues();
                                                        cv.put("contentid", a.contentId);
                                                        cv.put("productid", a.productId);
                                                        cv.put("sequence", a.sequence);
                                                        return cv;
                                                    })
                                                    .forEach(cv -> contentResolver.insert(CacheDataProvider.URI_PRODUCTASSIGNMENT, cv));
                                        }

                                        // Completion comes only after every update, delete and
                                        // insert has run on the background task.
                                        emitter.onComplete();
                                    } catch (Exception e) {
                                        Log.e(TAG, "onPerformSync", e);
                                        emitter.onError(e);
                                    }
                                }
                            },
                            e -> {
                                // Network or server errors reach the emitter as onError, so
                                // blockingSubscribe throws and the sync ends in the outer catch.
                                Log.e(TAG, "onPerformSync", e);
                                emitter.onError(e);
                            }));
                }).blockingSubscribe();

                // Message-to-product assignments use the same diff keyed by (messageid,
                // productid); this pass also reads every row of the shared assignment table when
                // classifying.
                Observable.create(emitter -> {
                    Log.d(TAG, "sync MessageProductAssignments");

                    requestQueue.add(new StringRequest(
                            String.format("%s/%s?code=%s", APIURL, "getmessageproductassignments", URLEncoder.encode(PrefUtils.getCode(), "UTF-8")),
                            new AsyncListener<String>() {

                                @Override
                                public void doOnResponse(String response) {
                                    try {
                                        Gson gson = GsonProvider.get();
                                        JsonObject result = gson.fromJson(response, JsonObject.class);
                                        if (result.has("Items")) {
                                            JsonArray items = result.getAsJsonArray("Items");
                                            List<ProductAssignment> newAssignments = Stream.of(items.iterator())
                                                    .map(a -> gson.fromJson(a, ProductAssignment.class))
                                                    .toList();

                                            // A null cursor again yields no stored rows; each
                                            // stored row counts as matched when the response has
                                            // an entry with equal messageId and productId.
                                            Map<Boolean, List<ProductAssignment>> existingAssignments = Stream.of(Stream.ofNullable(contentResolver.query(CacheDataProvider.URI_PRODUCTASSIGNMENT, microOrm.getProjection(ProductAssignment.class), null, null, null))
                                                    .flatMap(c -> {
                                                        List<ProductAssignment> storedAssignments = microOrm.listFromCursor(c, ProductAssignment.class);
                                                        c.close();
                                                        return Stream.of(storedAssignments);
                                                    })
                                                    .toList())
                                                    .collect(Collectors.groupingBy(a -> Stream.of(newAssignments).anyMatch(b -> Objects.equals(b.messageId, a.messageId) && Objects.equals(b.productId, a.productId))));
                                            // May be null when no stored row matched; both uses
                                            // below wrap it in Stream.ofNullable.
                                            List<ProductAssignment> updateAssignments = existingAssignments.get(true);
                                            Stream.ofNullable(updateAssignments)
                                                    .map(a -> {
                                                        ContentValues cv = new ContentValues();
                                                        cv.put("messageid", a.messageId);
                                                        cv.put("productid", a.productId);
                                                        // The server's sequence; a is the stored row.
                                                        cv.put("sequence", Stream.of(newAssignments).filter(b -> Objects.equals(b.messageId, a.messageId) && Objects.equals(b.productId, a.productId)).findFirst().get().sequence);
                                                        return cv;
                                                    })
                                                    .forEach(cv -> contentResolver.update(CacheDataProvider.URI_PRODUCTASSIGNMENT, cv, String.format("%s=? and %s=?", "messageid", "productid"), new String[] { cv.getAsString("messageid"), cv.getAsString("productid") }));
                                            // Deletes stored rows whose (messageid, productid)
                                            // pair the response no longer lists.
                                            Stream.ofNullable(existingAssignments.get(false))
                                                    .forEach(a -> contentResolver.delete(CacheDataProvider.URI_PRODUCTASSIGNMENT, String.format("%s=? and %s=?", "messageid", "productid"), new String[] { String.valueOf(a.messageId), String.valueOf(a.productId) }));
                                            // Inserts only the pairs the update pass did not
                                            // touch.
                                            Stream.of(newAssignments)
                                                    .filter(a -> Stream.ofNullable(updateAssignments)
                                                            .noneMatch(b -> Objects.equals(b.messageId, a.messageId) && Objects.equals(b.productId, a.productId)))
                                                    .map(a -> {
                                                        ContentValues cv = new ContentValues();
                                                        cv.put("messageid", a.messageId);
                                                        cv.put("productid", a.productId);
                                                        cv.put("sequence", a.sequence);
                                                        return cv;
                                                    })
                                                    .forEach(cv -> contentResolver.insert(CacheDataProvider.URI_PRODUCTASSIGNMENT, cv));
                                        }

                                        emitter.onComplete();
                                    } catch (Exception e) {
                                        Log.e(TAG, "onPerformSync", e);
                                        emitter.onError(e);
                                    }
                                }
                            },
                            e -> {
                                // A failed request fails the emitter and so the whole sync.
                                Log.e(TAG, "onPerformSync", e);
                                emitter.onError(e);
                            }));
                }).blockingSubscribe();
                // The product list is read joined with the assignments, so its observers are told of them.
                contentResolver.notifyChange(CacheDataProvider.URI_PRODUCT, null);

                // Reached only after both assignment observables completed without error.
                getContext().sendBroadcast(new Intent().setAction(DataSyncAdapter.SYNC_DONE_ACTION));
            }
            else {
                // Nothing is requested and no broadcast is sent when the app is not in native
                // mode.
                Log.v(TAG, "Skipped sync, because App is not in native mode.");
            }
        }
        catch (Exception e) {
            // Any exception from the steps above ends the sync here: it is logged at debug level
            // and listeners receive SYNC_ERROR_ACTION.
            Log.d(TAG, "onPerformSync", e);
            syncResult.hasHardError();
            getContext().sendBroadcast(new Intent().setAction(DataSyncAdapter.SYNC_ERROR_ACTION));
        }
    }

    /**
     * Builds a cold Observable: nothing is requested until it is subscribed. Then it fetches the
     * action endpoint, stores every parsed item, deletes rows the response no longer contains,
     * queues the optional translation request and emits each item before completing. Each
     * mediaItems pair names a JSON key and the column to fill with its hash.
     */
    private <T extends BaseElement> Observable<T> handleOldApi(final String action, final Class<T> itemClass, final Uri uri, final String translationApi, String filterName, final List<Pair<String, String>> mediaItems) throws UnsupportedEncodingException {
        return Observable.create(emitter -> {
            Log.d(TAG, "sync " + itemClass.getSimpleName());

            // The endpoint is named by action and the code is URL-encoded; the response is handled
            // on AsyncListener's background task.
            requestQueue.add(new StringRequest(
                    String.format("%s/%s?code=%s", APIURL, action, URLEncoder.encode(PrefUtils.getCode(), "UTF-8")),
                    new AsyncListener<String>() {
                        @Override
                        public void doOnResponse(String response) {
                            try {
                                Gson gson = GsonProvider.get();
                                JsonObject result = gson.fromJson(response, JsonObject.class);
                                // Without "Items" nothing is stored or deleted and the Observable
                                // just completes.
                                if (result.has("Items")) {
                                    JsonArray items = result.getAsJsonArray("Items");
                                    // Each element is parsed into itemClass, and for each media
                                    // pair a download is queued right away, before the item's row
                                    // is written in the next step.
                                    List<T> parsedItems = Stream.of(items.iterator())
                                            .map(i -> {
                                                T item = gson.fromJson(i, itemClass);

                                                if (mediaItems != null) {
                                                    Stream.ofNullable(mediaItems)
                                                            .forEach(fileItem -> {
                                                                String serializedName = fileItem.first;
                                                                String columnName = fileItem.second;
                                                                downloadFile(item, itemClass, uri, serializedName, columnName);
                                                            });
                                                }

                                                return item;
                                            })
                                            .toList();
                                    // Upsert by _id: update first and insert only when no row was
                                    // changed. The collected ids are the set the delete pass
                                    // keeps.
                                    List<Long> itemIds = Stream.of(parsedItems)
                                            .map(i -> {
                                                ContentValues cv = microOrm.toContentValues(i);
                                                if (contentResolver.update(uri, cv, "_id=?", new String[]{String.valueOf(i.getId())}) == 0) {
                                                    contentResolver.insert(uri, cv);
                                                }

                                                return i.getId();
                                            })
                                            .toList();
                                    // Example: stored ids 1, 2 and 3, response ids 1 and 3, so row
                                    // 2 is deleted together with its translation rows, found by
                                    // the lowercased simple class name and the id.
                                    Stream.of(databaseUtil.selectIds(CacheDataProvider.getTable(uri)))
                                            .filter(i -> !itemIds.contains(i))
                                            .forEach(i -> {
                                                contentResolver.delete(uri, "_id=?", new String[]{String.valueOf(i)});
                                                contentResolver.delete(CacheDataProvider.URI_TRANSLATION, String.format("%s=? AND %s=?", "itemtable", "itemid"), new String[]{itemClass.getSimpleName().toLowerCase(), String.valueOf(i)});
                                            });

                                    // Both the endpoint name and the JSON key of the parent id are
                                    // needed; the request is only queued, and this Observable
                                    // completes without waiting for it.
                                    if (translationApi != null && filterName != null) {
                                        requestQueue.add(new StringRequest(
                                                String.format("%s/%s?code=%s", APIURL, translationApi, PrefUtils.getCode()),
                                                new AsyncListener<String>() {
                                                    @Override
                                                    public void doOnResponse(String response) {
                                                        try {
                                                            // Rows in the default language are written straight
                                                            // into the item table; every language, the default
                                                            // included, is also stored in the translation table
                                                            // further down.
                                                            long languageId = PrefUtils.getDefaultLanguageId();
                                                            JsonObject result = gson.fromJson(response, JsonObject.class);
                                                            if (result.has("Items")) {
                                                                JsonArray items = result.getAsJsonArray("Items");
                                                                // Pairs each column name with its JSON key, taken
                                                                // from fields carrying Translatable, Column and
                                                                // SerializedName; a field lacking any of the three
                                                                // is neither copied nor translated.
                                                                List<AbstractMap.SimpleEntry<String, String>> translatableFields = Stream.of(Util.getDeclaredFields(itemClass))
                                                                        .filter(f -> f.isAnnotationPresent(Translatable.class) && f.isAnnotationPresent(Column.class) && f.isAnnotationPresent(SerializedName.class))
                                                                        .map(f -> new AbstractMap.SimpleEntry<>(f.getAnnotation(Column.class).value(), f.getAnnotation(SerializedName.class).value()))
                                                                        .toList();
                                                                // Default language values go straight into the item table
                                                                Stream.of(items.iterator())
                                                                        .map(JsonElement::getAsJsonObject)
                                                                        .filter(j -> j.has("LanguageId"))
                                                                        .filter(j -> Objects.equals(languageId, j.get("LanguageId").getAsLong()))
                                                                        .forEach(j -> {
                                                                            // filterName is the JSON key holding the id of the
                                                                            // parent item. Example: a row with MenuItemId 5 in
                                                                            // the default language updates menu item 5 with its
                                                                            // translatable values.
                                                                            int translationItemId = j.get(filterName).getAsInt();
                                                                            ContentValues cv = new ContentValues();
                                                                            Stream.of(translatableFields)
                                                                                    .filter(i -> j.has(i.getValue()))
                                                                                    .forEach(i -> {
                                                                                        JsonElement valueElement = j.get(i.getValue());
                                                                                        // A JSON null becomes a null column value rather
                                                                                        // than the text "null".
                                                                                        String value = !valueElement.isJsonNull() ? valueElement.getAsString() : null;
                                                                                        cv.put(i.getKey(), value);
                                                                                    });
                                                                            // A row without any translatable key produces no
                                                                            // update.
                                                                            if (cv.size() > 0) {
                                                                                contentResolver.update(uri, cv, "_id=?", new String[]{String.valueOf(translationItemId)});
                                                                            }
                                                                        });

                                                                // Translated media: for every translation row,
                                                                // whatever its language, each media key that is
                                                                // present and not JSON null is downloaded. The file
                                                                // is recorded only in the media table by hash; no
                                                                // item column is changed.
                                                                Stream.of(items.iterator())
                                                                        .map(JsonElement::getAsJsonObject)
                                                                        .forEach(j -> {
                                                                            int translationItemId = j.get(filterName).getAsInt();
                                                                            // LanguageId is read here without a has check, so a
                                                                            // row lacking it throws, and the catch below skips
                                                                            // the rest of the translation handling.
                                                                            int translationLanguageId = j.get("LanguageId").getAsInt();
                                                                            Stream.ofNullable(mediaItems)
                                                                                    .filter(i -> j.has(i.first) && !j.get(i.first).isJsonNull())
                                                                                    .forEach(i -> {
                                                                                        final String hash = j.get(i.first).getAsString();
                                                                                        // Example: cache dir "/cache", language 2, item 5
                                                                                        // and key "ImageHash" give
                                                                                        // "/cache/translation_2_5_imagehash_media".
                                                                                        final String filename = String.format("%s/%s_%d_%s_media", getContext().getCacheDir().getPath(), "translation_" + translationLanguageId, translationItemId, i.first.toLowerCase());
                                                                                        try {
                                                                                            DocumentDataRequest request = new DocumentDataRequest(Request.Method.GET, String.format("%1$s/getdocumentdata?code=%2$s&documenthash=%3$s", APIURL, URLEncoder.encode(PrefUtils.getCode(), "UTF-8"), URLEncoder.encode(hash, "UTF-8")), new AsyncListener<DocumentData>() {
                                                                                                @Override
                                                                                                public void doOnResponse(DocumentData documentData) {
                                                                                                    if (documentData != null && documentData.getData() != null) {
                                                                                                        FileOutputStream fos = null;
                                                                                                        try {
                                                                                                            File imageFile = new File(filename);

                                                                                                            // createNewFile only makes sure the file exists; the
                                                                                                            // stream opened next overwrites any old content.
                                                                                                            if (!imageFile.exists()) {
                                                                                                                imageFile.createNewFile();
                                                                                                            }

                                                                                                            fos = new FileOutputStream(imageFile);
                                                                                                            fos.write(documentData.getData());
                                                                                                            fos.flush();
                                                                                                            ContentValues mediaValues = new ContentValues();
                                                                                                            mediaValues.put("hash", hash);
                                                                                                            mediaValues.put("filename", filename);
                                                                                                            mediaValues.put("contenttype", documentData.getContentType());
                                                                                                            // Upserts the media row by hash, so two rows with
                                                                                                            // the same hash point at the last file written.
                                                                                                            if (contentResolver.update(CacheDataProvider.URI_MEDIA, mediaValues, String.format("%s=?", "hash"), new String[] { hash }) == 0) {
                                                                                                                contentResolver.insert(CacheDataProvider.URI_MEDIA, mediaValues);
                                                                                                            }
                                                                                                        } catch (Exception e) {
                                                                                                            Log.e(TAG, "createFile", e);
                                                                                                        } finally {
                                                                                                            // The stream is closed even when the write or the
                                                                                                            // provider call failed; a failed close is only
                                                                                                            // printed.
                                                                                                            if (fos != null) {
                                                                                                                try {
                                                                                                                    fos.close();
                                                                                                                } catch (IOException ex) {
                                                                                                                    ex.printStackTrace();
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }, null);
                                                                                            // Volley's response cache is turned off, and the
                                                                                            // retry policy starts with a 20000 ms timeout,
                                                                                            // allows up to 20 retries and uses a backoff
                                                                                            // multiplier of 1.
                                                                                            request.setShouldCache(false);
                                                                                            request.setRetryPolicy(new DefaultRetryPolicy(20000, 20, 1f));
                                                                                            imageQueue.add(request);
                                                                                        } catch (UnsupportedEncodingException e) {
                                                                                            e.printStackTrace();
                                                                                        }
                                                                                    });
                                                                        });

                                                                // Third pass: every translatable field of every row
                                                                // becomes a translation row keyed by item table,
                                                                // item id, language id and column name, then goes
                                                                // through the four-key upsert.
                                                                Stream.of(items.iterator())
                                                                        .map(JsonElement::getAsJsonObject)
                                                                        .flatMap(j -> {
                                                                            int translationItemId = j.get(filterName).getAsInt();
                                                                            int translationLanguageId = j.get("LanguageId").getAsInt();
                                                                            return Stream.of(translatableFields)
                                                                                    .filter(i -> j.has(i.getValue()))
                                                                                    .map(i -> {
                                                                                        String columnName = i.getKey();
                                                                                        JsonElement valueElement = j.get(i.getValue());
                                                                                        String value = !valueElement.isJsonNull() ? valueElement.getAsString() : null;
                                                                                        ContentValues cv = new ContentValues();
                                                                                        // The item table is resolved from the uri through
                                                                                        // CacheDataProvider, not from the class name.
                                                                                        cv.put("itemtable", CacheDataProvider.getTable(uri));
                                                                                        cv.put("itemid", translationItemId);
                                                                                        cv.put("languageid", translationLanguageId);
                                                                                        cv.put("columnname", columnName);
                                                                                        cv.put("value", value);
                                                                                        return cv;
                                                                                    });
                                                                        })
                                                                        .forEach(DataSyncAdapter.this::handleTranslationContentValues);
                                                            }
                                                        } catch (Exception e) {
                                                            // A failure while handling translations is only
                                                            // logged; the items were already stored and the sync
                                                            // goes on.
                                                            Log.e(TAG, "onPerformSync", e);
                                                        }
                                                    }
                                                }, null));
                                    }

                                    // Items are emitted only after they are stored, vanished rows
                                    // are deleted and the translation request is queued, so a
                                    // caller's doOnNext sees stored data.
                                    Stream.of(parsedItems).forEach(emitter::onNext);
                                }

                                // Completion follows the emissions, and the caller's
                                // blockingSubscribe returns.
                                emitter.onComplete();
                            } catch (Exception e) {
                                Log.e(TAG, "onPerformSync", e);
                                emitter.onError(e);
                            }
                        }
                    },
                    e -> {
                        // Volley errors fail the Observable, which makes the caller's
                        // blockingSubscribe throw.
                        Log.e(TAG, "onPerformSync", e);
                        emitter.onError(e);
                    }));
        });
    }

    /**
     * Takes the hash from the field whose SerializedName equals serializedName and that also has
     * Column. With a hash that has no media row yet, it queues a download, writes the file,
     * records it in the media table and stores the hash in columnName of the item's row. With a
     * null hash, it deletes the cached file and clears the column if a file was there. Example
     * filename: class MenuItem, id 7, key "ImageHash" gives "<cache>/MenuItem_7_imagehash_media".
     */
    final <T extends BaseElement> void downloadFile(T item, Class<T> itemClass, Uri uri, String serializedName, String columnName) {
        final String filename = String.format("%s/%s_%d_%s_media", getContext().getCacheDir().getPath(), itemClass.getSimpleName(), item.getId(), serializedName.toLowerCase());
        Stream.of(Util.getDeclaredFields(itemClass))
                .filter(f -> {
                    SerializedName sn = f.getAnnotation(SerializedName.class);
                    return sn != null && Objects.equals(sn.value(), serializedName) && f.isAnnotationPresent(Column.class);
                })
                .findFirst()
                .ifPresent(f -> {
                    try {
                        f.setAccessible(true);
                        // The field is read by reflection after setAccessible, so a non-String
                        // field would throw ClassCastException, which the catch below does not
                        // cover.
                        String hash = (String) f.get(item);
                        if (hash != null) {
                            // An empty projection is enough, because only the row count is used.
                            Cursor media = contentResolver.query(CacheDataProvider.URI_MEDIA, new String[0], String.format("%s=?", "hash"), new String[] { hash }, null);
                            if (media != null) {
                                int count = media.getCount();
                                media.close();

                                // When the hash is already in the media table no download is
                                // queued and the item's column keeps the parsed value.
                                if (count == 0) {
                                    DocumentDataRequest request = new DocumentDataRequest(Request.Method.GET, String.format("%1$s/getdocumentdata?code=%2$s&documenthash=%3$s", APIURL, URLEncoder.encode(PrefUtils.getCode(), "UTF-8"), URLEncoder.encode(hash, "UTF-8")), new AsyncListener<DocumentData>() {
                                        @Override
                                        public void doOnResponse(DocumentData documentData) {
                                            // A null response body leaves both the file and the
                                            // row unchanged.
                                            if (documentData != null) {
                                                ContentValues cv = new ContentValues();
                                                byte[] data = documentData.getData();
                                                if (data != null) {
                                                    FileOutputStream fos = null;
                                                    try {
                                                        String contentType = documentData.getContentType();

                                                        File imageFile = new File(filename);

                                                        if (!imageFile.exists()) {
                                                            imageFile.createNewFile();
                                                        }

                                                        fos = new FileOutputStream(imageFile);

                                                        // Image content is decoded and encoded again at
                                                        // quality 100: PNG when the content type ends with
                                                        // "png", JPEG otherwise. Any other content type is
                                                        // written byte for byte.
                                                        if (contentType != null && contentType.startsWith("image/")) {
                                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                                            options.inPurgeable = true;
                                                            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                                                            if (contentType.endsWith("png")) {
                                                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                                            }
                                                            else {
                                                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                                            }
                                                        }
                                                        else {
                                                            fos.write(data, 0, data.length);
                                                        }

                                                        fos.flush();
                                                        // The hash goes into the item column only after the
                                                        // file was written and flushed.
                                                        cv.put(columnName, hash);

                                                        ContentValues mediaValues = new ContentValues();
                                                        mediaValues.put("hash", hash);
                                                        mediaValues.put("filename", filename);
                                                        mediaValues.put("contenttype", contentType);
                                                        // Media rows are upserted by hash, so every item
                                                        // sharing a hash reuses one row.
                                                        if (contentResolver.update(CacheDataProvider.URI_MEDIA, mediaValues, String.format("%s=?", "hash"), new String[] { hash }) == 0) {
                                                            contentResolver.insert(CacheDataProvider.URI_MEDIA, mediaValues);
                                                        }
                                                    } catch (Exception e) {
                                                        Log.e(TAG, "createFile", e);
                                                        // A failed write clears the item's column, so the
                                                        // row does not point at a file that was not written.
                                                        cv.put(columnName, (String) null);
                                                    } finally {
                                                        if (fos != null) {
                                                            try {
                                                                fos.close();
                                                            } catch (IOException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                }
                                                else {
                                                    // A response without data also clears the column.
                                                    cv.put(columnName, (String) null);
                                                }

                                                // Applies the column change to the item row by _id;
                                                // an update that matches no row changes nothing.
                                                contentResolver.update(uri, cv, String.format("%s=?", "_id"), new String[] { String.valueOf(item.getId()) });
                                            }
                                        }
                                    }, null);
                                    // Same settings as the translated media downloads: no Volley
                                    // caching, a 20000 ms initial timeout and up to 20 retries.
                                    request.setShouldCache(false);
                                    request.setRetryPolicy(new DefaultRetryPolicy(20000, 20, 1f));
                                    imageQueue.add(request);
                                }
                            }
                        }
                        else if (new File(filename).delete()) {
                            ContentValues cv = new ContentValues();
                            cv.put(columnName, (String) null);
                            contentResolver.update(uri, cv, String.format("%s=?", "_id"), new String[] { String.valueOf(item.getId()) });
                        }
                    } catch (IllegalAccessException | UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                });
    }

    /**
     * With no selection, every stored row of the table that the response lacks is deleted.
     */
    private Observable<?> handleApiRequest(ApiRequest.Builder<?> requestBuilder, final Uri uri, List<Language> languages) {
        return handleApiRequest(requestBuilder, uri, languages, null, null);
    }

    /**
     * As above, for a request that returns only the rows matching selection: only those rows are
     * deleted when the response lacks them.
     */
    private Observable<?> handleApiRequest(ApiRequest.Builder<?> requestBuilder, final Uri uri, List<Language> languages, String selection, String[] selectionArgs) {
        // The request is built once, because it also serves as the template for each per-language
        // translation request.
        ApiRequest<?> request = requestBuilder.build();
        // The items are gathered into a list so they can be diffed against the table; doOnError
        // only logs, and the error still reaches the subscriber.
        return request.perform()
                .doOnError(e -> Log.e(TAG, "onPerformSync", e))
                .toList()
                .doOnSuccess(items -> Stream.of(items)
                        .findFirst()
                        .map(Object::getClass)
                        .ifPresent(itemClass -> {
                            Log.d(TAG, "sync " + itemClass.getSimpleName());
                            List<Long> itemIds = Stream.of(items)
                                    .map(i -> {
                                        // Upsert keyed by the _id value that MicroOrm put into the
                                        // ContentValues; that id is collected for the delete pass.
                                        ContentValues cv = microOrm.toContentValues(i);
                                        if (contentResolver.update(uri, cv, "_id=?", new String[] { String.valueOf(cv.getAsLong("_id")) }) == 0) {
                                            contentResolver.insert(uri, cv);
                                        }

                                        return cv.getAsLong("_id");
                                    })
                                    .toList();
                            String table = CacheDataProvider.getTable(uri);
                            // Without a selection every id in the table is a candidate for
                            // deletion; with one, only the ids the selection matches are read,
                            // through the resolver.
                            List<Long> storedIds = selection == null ? databaseUtil.selectIds(table) : new ArrayList<>();
                            if (selection != null) {
                                // try-with-resources closes the cursor once the ids are read.
                                try (Cursor c = contentResolver.query(uri, new String[] { "_id" }, selection, selectionArgs, null)) {
                                    while (c.moveToNext()) {
                                        storedIds.add(c.getLong(0));
                                    }
                                }
                            }
                            // Each stored id missing from the response is deleted along with its
                            // translation rows, which are matched by table name.
                            Stream.of(storedIds)
                                    .filter(i -> !itemIds.contains(i))
                                    .forEach(i -> {
                                        contentResolver.delete(uri, "_id=?", new String[] { String.valueOf(i) });
                                        contentResolver.delete(CacheDataProvider.URI_TRANSLATION, String.format("%s=? AND %s=?", "itemtable", "itemid"), new String[]{table, String.valueOf(i)});
                                    });
                        })
                )
                // Fetch the translations for every language once the base items are stored
                .doFinally(() -> Observable.fromIterable(languages)
                        .forEach(l -> ApiRequest.builder(request)
                                .translationLanguage(l)
                                .build()
                                .perform()
                                .flatMapIterable(item -> {
                                    // For every translated item, only classes with at least one
                                    // field carrying Translatable and Column are handled; the _id
                                    // column field supplies the item id.
                                    Class<?> itemClass = item.getClass();
                                    List<Field> fields = Util.getDeclaredFields(itemClass);
                                    if (Stream.of(fields)
                                            .anyMatch(f -> f.isAnnotationPresent(Translatable.class) && f.isAnnotationPresent(Column.class))) {
                                        Optional<Long> id = Stream.of(fields)
                                                .filter(f -> f.isAnnotationPresent(Column.class) && Objects.equals(f.getAnnotation(Column.class).value(), "_id"))
                                                .map(f -> {
                                                    f.setAccessible(true);
                                                    try {
                                                        return (Long) f.get(item);
                                                    } catch (IllegalAccessException e) {
                                                        e.printStackTrace();
                                                    }

                                                    return null;
                                                })
                                                .findFirst();
                                        if (id.isPresent()) {
                                            // The translation rows use the lowercased simple class
                                            // name as the item table and the id of the language l
                                            // being requested.
                                            String itemTable = itemClass.getSimpleName().toLowerCase();
                                            long itemId = id.get();
                                            long languageId = l.getId();
                                            // One ContentValues per translatable column; its value
                                            // may be null, which is stored as is.
                                            return Stream.of(fields)
                                                    .filter(f -> f.isAnnotationPresent(Translatable.class) && f.isAnnotationPresent(Column.class))
                                                    .map(f -> {
                                                        f.setAccessible(true);
                                                        String columnName = f.getAnnotation(Column.class).value();
                                                        String value;
                                                        try {
                                                            value = (String) f.get(item);
                                                            ContentValues cv = new ContentValues();
                                                            cv.put("itemtable", itemTable);
                                                            cv.put("itemid", itemId);
                                                            cv.put("languageid", languageId);
                                                            cv.put("columnname", columnName);
                                                            cv.put("value", value);
                                                            return cv;
                                                        } catch (IllegalAccessException e) {
                                                            e.printStackTrace();
                                                        }

                                                        return null;
                                                    })
                                                    .toList()
                                            ;
                                        }
                                    }

                                    // Items without translatable columns or without an _id field
                                    // produce no translation rows.
                                    return Collections.emptyList();
                                })
                                .doOnNext(this::handleTranslationContentValues)
                                .subscribe()))
                .toObservable()
                .flatMapIterable(items -> items)
        ;
    }

    /**
     * Fetches a document by uuid unless the media table already has a row for it. The download
     * arrives as a File, and only a file that exists gets its absolute path upserted into the
     * media table by uuid. The chain is started with subscribe() and not awaited, so the sync goes
     * on while it runs.
     */
    private void downloadFile(String uuid) {
        if (uuid != null) {
            Cursor media = getContext().getContentResolver().query(CacheDataProvider.URI_MEDIA, new String[] { "_id" }, String.format("%s=?", "uuid"), new String[] { uuid }, null);
            if (media != null) {
                int count = media.getCount();
                media.close();

                if (count == 0) {
                    ApiRequest.get(String.format("https://api.kiosk-api.example/v1/documents/%s/data", uuid), File.class)
                            .build()
                            .perform()
                            .filter(File::exists)
                            .doOnNext(file -> {
                                try {
                                    ContentValues cv = new ContentValues();
                                    cv.put("uuid", uuid);
                                    cv.put("filename", file.getAbsolutePath());

                                    // Upsert by uuid; if it throws, the stack trace is printed and
                                    // any row for that uuid is deleted so no media row is left for
                                    // the failed file.
                                    if (contentResolver.update(CacheDataProvider.URI_MEDIA, cv, String.format("%s=?", "uuid"), new String[] { uuid }) == 0) {
                                        contentResolver.insert(CacheDataProvider.URI_MEDIA, cv);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    contentResolver.delete(CacheDataProvider.URI_MEDIA, String.format("%s=?", "uuid"), new String[] { uuid });
                                }
                            })
                            .subscribe();
                }
            }
        }
    }

    /**
     * Upserts one translation row keyed by item table, item id, language id and column name.
     * Example: ("menuitem", 5, 2, "title") updates the matching row, or inserts one when none
     * exists. itemid and languageid must be present, because unboxing a missing Integer throws
     * NullPointerException.
     */
    final void handleTranslationContentValues(ContentValues cv) {
        String itemTable = cv.getAsString("itemtable");
        int itemId = cv.getAsInteger("itemid");
        int languageId = cv.getAsInteger("languageid");
        String columnName = cv.getAsString("columnname");

        if (contentResolver.update(CacheDataProvider.URI_TRANSLATION, cv, String.format("%s=? AND %s=? AND %s=? AND %s=?", "itemtable", "itemid", "languageid", "columnname"), new String[] { itemTable, String.valueOf(itemId), String.valueOf(languageId), columnName }) == 0) {
            contentResolver.insert(CacheDataProvider.URI_TRANSLATION, cv);
        }
    }

    // Handles the response on a background thread instead of the main thread
    abstract class AsyncListener<T> implements Response.Listener<T> {

        /**
         * Each response starts its own AsyncTask; execute() uses AsyncTask's serial executor, so
         * handlers run one at a time in the order they were started.
         */
        @Override
        public final void onResponse(T response) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    doOnResponse(response);
                    return null;
                }
            }.execute();
        }

        /**
         * Called on the AsyncTask thread; exceptions a subclass does not catch are not handled
         * here.
         */
        public abstract void doOnResponse(T response);
    }

    /**
     * Only logs that the adapter is being collected before handing off to Object.finalize.
     */
    @Override
    protected void finalize() throws Throwable {
        Log.v(TAG, "finalize");
        super.finalize();
    }
}
