/*
 * Builds and runs authenticated HTTP requests against the kiosk backend and turns the responses
 * into RxJava streams. Static factories such as getCountries or post create a Builder, which sets
 * the method, the url (with a maxRows parameter), an optional JSON body and a translation
 * language; build returns the request. perform needs init to have stored a Context first. On
 * subscription it runs an AsyncTask that logs in when the shared static token is missing or more
 * than a day old, then calls connect and maps the response by content class: File becomes a cached
 * JPEG, String stays raw text, and other classes are parsed from an Items or Item envelope.
 * Failures go to an optional ErrorListener, and the stream then completes.
 */
package de.norvifen.kiosk.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.annimon.stream.Stream;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.norvifen.kiosk.app.DeviceConfiguration;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.provider.GsonProvider;
import de.norvifen.kiosk.sync.AgeType;
import de.norvifen.kiosk.sync.ChildCountType;
import de.norvifen.kiosk.sync.Country;
import de.norvifen.kiosk.sync.Language;
import de.norvifen.kiosk.sync.Message;
import de.norvifen.kiosk.sync.ProductType;
import de.norvifen.kiosk.sync.RatingItem;
import de.norvifen.kiosk.sync.RatingItemGroup;
import de.norvifen.kiosk.sync.RatingItemOption;
import de.norvifen.kiosk.sync.Salutation;
import de.norvifen.kiosk.sync.Theme;
import de.norvifen.kiosk.sync.TravelCompanionType;
import de.norvifen.kiosk.sync.TravelDurationType;
import de.norvifen.kiosk.sync.TravelType;
import de.norvifen.kiosk.sync.UserProfile;
import de.norvifen.kiosk.sync.Visit;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

import io.reactivex.Observable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.joda.time.LocalDateTime;

/**
 * T is the type each emitted item is parsed into; instances are normally made through Builder,
 * which sets method and url before perform is called.
 */
public class ApiRequest<T> {
    public static final String BASE_URL = "https://api.kiosk-service.example/v1";

    final static String TAG = LogUtils.makeLogTag(ApiRequest.class);
    final static Gson gson = GsonProvider.get();
    /**
     * Lock held while the shared token is checked and refreshed, so concurrent requests waiting on
     * it log in only once and then reuse the new token.
     */
    final static Object tokenWaiter = new Object();

    /**
     * Set by init; perform refuses to run while it is null, and the File branch takes its cache
     * directory from it.
     */
    static Context context = null;
    /**
     * Shared by every request; null means the next perform logs in first.
     */
    static Token token = null;

    Method method;
    String url;
    JsonElement body = null;
    Language translationLanguage = null;
    /**
     * Content class that decides how perform handles the response: File, String, or a type mapped
     * by Gson.
     */
    Class<T> clazz;

    ApiRequest(Class<T> clazz) {
        this.clazz = clazz;
    }

    public static Builder<AgeType> getAgeTypes() {
        return get(BASE_URL + "/agetypes", AgeType.class);
    }

    public static Builder<Country> getCountries() {
        return get(BASE_URL + "/countries", Country.class);
    }

    public static Builder<DeviceConfiguration> getConfiguration() {
        return get(BASE_URL + "/configuration", DeviceConfiguration.class);
    }

    public static Builder<ChildCountType> getChildCountTypes() {
        return get(BASE_URL + "/childcounttypes", ChildCountType.class);
    }

    public static Builder<UserProfile> getCurrentUserProfile() {
        return get(BASE_URL + "/currentuserprofile", UserProfile.class);
    }

    public static Builder<Visit> getCurrentVisit() {
        return get(BASE_URL + "/currentvisit", Visit.class);
    }

    public static Builder<Language> getLanguages() {
        return get(BASE_URL + "/languages", Language.class);
    }

    public static Builder<Message> getMessages() {
        return get(BASE_URL + "/messages", Message.class);
    }

    public static Builder<ProductType> getProductTypes() {
        return get(BASE_URL + "/producttypes", ProductType.class);
    }

    public static Builder<RatingItemGroup> getRatingItemGroups() {
        return get(BASE_URL + "/ratingitemgroups", RatingItemGroup.class);
    }

    /**
     * The item's uuid becomes a path segment, as in /ratingitems/<uuid>/options, before
     * Builder.url appends maxRows.
     */
    public static Builder<RatingItemOption> getRatingItemOptions(RatingItem item) {
        return get(BASE_URL + "/ratingitems/" + item.getUuid() + "/options", RatingItemOption.class );
    }

    public static Builder<RatingItem> getRatingItems() {
        return get(BASE_URL + "/ratingitems", RatingItem.class);
    }

    public static Builder<Salutation> getSalutations() {
        return get(BASE_URL + "/salutations", Salutation.class);
    }

    public static Builder<Theme> getThemes() {
        return get(BASE_URL + "/themes", Theme.class);
    }

    public static Builder<TravelCompanionType> getTravelCompanionTypes() {
        return get(BASE_URL + "/travelcompaniontypes", TravelCompanionType.class);
    }

    public static Builder<TravelDurationType> getTravelDurationTypes() {
        return get(BASE_URL + "/traveldurationtypes", TravelDurationType.class);
    }

    public static Builder<TravelType> getTravelTypes() {
        return get(BASE_URL + "/traveltypes", TravelType.class);
    }

    /**
     * Clearing the token makes the next perform log in again, even within a day of the last login.
     */
    public static void resetToken() {
        token = null;
    }

    /**
     * Copies only method, url and content class; body and translation language are not carried
     * over. The url already contains maxRows, so Builder.url does not add it a second time.
     */
    public static <T> ApiRequest.Builder<T> builder(ApiRequest<T> request) {
        return builder(request.method, request.url, request.clazz);
    }

    public static <T> ApiRequest.Builder<T> builder(ApiRequest.Method method,
                                                    String url, Class<T> clazz) {
        return new Builder<>(clazz).method(method).url(url);
    }

    public static <T> ApiRequest.Builder<T> get(String url, Class<T> clazz) {
        return builder(ApiRequest.Method.GET, url, clazz);
    }

    public static <T> ApiRequest.Builder<T> put(String url, Class<T> clazz) {
        return builder(ApiRequest.Method.PUT, url, clazz);
    }

    public static <T> ApiRequest.Builder<T> post(String url, Class<T> clazz) {
        return builder(ApiRequest.Method.POST, url, clazz);
    }

    public static <T> Builder<T> delete(String url, Class<T> clazz) {
        return builder(ApiRequest.Method.DELETE, url, clazz);
    }

    /**
     * Initializes the ApiRequest with a context, which is needed to access
     * the cache directory for downloaded media
     *
     * @param context {@link Context} to initialize the ApiRequest with
     */
    public static void init(Context context) {
        ApiRequest.context = context;
    }

    public Method getMethod() { return method; }

    public String getUrl() { return url; }

    public JsonElement getBody() { return body; }

    public Language getTranslationLanguage() { return translationLanguage; }

    public Class<T> getContentClass() { return clazz; }

    public Observable<T> perform() { return perform(null); }

    /**
     * The context check runs when perform is called, not on subscription. Nothing is sent until
     * subscription, and each subscription starts a new AsyncTask, so subscribing twice sends the
     * request twice.
     */
    public Observable<T> perform(final ErrorListener errorListener) {
        if (context == null) {
            throw new RuntimeException(getClass().getSimpleName() +
                    " has never been initialized, please call " +
                    getClass().getSimpleName() + "::init on creation of the application");
        }

        return Observable.create(e -> {
            // doInBackground runs off the main thread, so the emitter and the ErrorListener are
            // called from that background thread.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // Example: a token acquired at 09:00 is reused until 09:00 the next day
                        // has passed, and the first request after that logs in again.
                        synchronized (tokenWaiter) {
                            // Log in again when there is no token or it is older than a day
                            if (token == null ||
                                    token.getAcquiringDateTime().plusDays(1).isBefore(
                                            LocalDateTime.now())) {
                                JsonObject object = new JsonObject();
                                // The login body is {"Secret": <stored code>}. A reply without a
                                // Token field makes get("Token") return null, and the resulting
                                // exception lands in the generic catch below.
                                object.addProperty("Secret", PrefUtils.getCode());

                                // The login goes through the same Builder, so its url also gains
                                // maxRows, and connect writes the JSON body after opening the
                                // connection.
                                HttpURLConnection loginConnection =
                                        post(BASE_URL + "/login", JsonObject.class)
                                        .body(object)
                                        .build()
                                        .connect();
                                StringBuilder sb = new StringBuilder();
                                BufferedReader in =
                                        new BufferedReader(
                                                new InputStreamReader(
                                                        loginConnection.getInputStream(), "UTF-8"));

                                String line;
                                while ((line = in.readLine()) != null) {
                                    sb.append(line);
                                }
                                in.close();

                                JsonObject loginObject = gson.fromJson(sb.toString(), JsonObject.class);
                                // The time stamp is the device clock at login, which the one-day
                                // check above compares against.
                                token = new Token(loginObject.get("Token").getAsString(), LocalDateTime.now());
                            }
                        }

                        // Runs after the lock is released; connect reads the static token to add
                        // the bearer header. For error statuses, getInputStream throws an
                        // IOException, which lands in the IOException branch below.
                        HttpURLConnection con = connect();

                        // File requests are treated as images: the stream is decoded into a bitmap
                        // and re-encoded into the cache directory.
                        if (clazz.equals(File.class)) {
                            InputStream is = con.getInputStream();
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // RGB_565 uses two bytes per pixel instead of four and has no alpha
                            // channel, which halves the decoded bitmap's memory.
                            options.inPreferredConfig = Bitmap.Config.RGB_565;

                            Bitmap bm = BitmapFactory.decodeStream(is, null, options);
                            is.close();

                            // The nanoTime prefix keeps one download from overwriting another.
                            // Only a file that could not be written (e.g. no image) is deleted here.
                            String filename = String.format(
                                    "%s/%d_media",
                                    context.getCacheDir().getPath(),
                                    System.nanoTime());

                            File file = new File(filename);

                            FileOutputStream out = null;

                            try {
                                out = new FileOutputStream(file);

                                // Quality 75 on a 0 to 100 scale; the saved file is JPEG whatever
                                // format was downloaded.
                                bm.compress(Bitmap.CompressFormat.JPEG, 75, out);
                                out.flush();
                            } catch (Exception exr) {
                                exr.printStackTrace();
                                file.delete();
                            } finally {
                                // Closing is tried on its own, so a failure while closing is only
                                // printed and does not skip emitting the file.
                                try {
                                    if (out != null) {
                                        out.close();
                                    }
                                } catch (Exception exx) {
                                    exx.printStackTrace();
                                }
                            }

                            // The unchecked cast holds because clazz is File.class in this branch.
                            e.onNext((T)file);
                        } else {
                            // readLine strips line breaks and none are added back, so a multi-line
                            // response is joined into one line.
                            StringBuilder sb = new StringBuilder();
                            BufferedReader in =
                                    new BufferedReader(
                                            new InputStreamReader(
                                                    con.getInputStream(), "UTF-8"));

                            String line;
                            while ((line = in.readLine()) != null) {
                                sb.append(line);
                            }
                            in.close();

                            // String requests get the raw text without any JSON parsing.
                            if (clazz.equals(String.class)) {
                                e.onNext((T) sb.toString());
                            } else {
                                // An empty response body parses to null, which emits nothing and
                                // just completes.
                                JsonObject resultObject = gson.fromJson(
                                        sb.toString(), JsonObject.class);

                                if (resultObject != null) {
                                    // Spread items
                                    if (resultObject.has("Items")) {
                                        // A list response is spread into one onNext per array
                                        // element, each mapped to clazz; an Items array of three
                                        // countries yields three Country emissions.
                                        Stream.of(resultObject.getAsJsonArray("Items").iterator())
                                                .map(item -> gson.fromJson(item, clazz))
                                                .forEach(e::onNext);
                                    } else if (resultObject.has("Item")) {
                                        // A single-object response yields exactly one item; a
                                        // response with neither key emits nothing.
                                        e.onNext(gson.fromJson(resultObject.get("Item"), clazz));
                                    }
                                }
                            }
                        }
                    } catch (IOException ioex) {
                        // IOExceptions go only to the listener, without logging; with no listener
                        // the failure is dropped.
                        if (errorListener != null) {
                            errorListener.onError(ioex);
                        }
                    } catch (Exception ex) {
                        // Any other exception, such as a JSON parse error or a missing Token
                        // field, is logged before being passed on.
                        Log.e(TAG, "Unhandled Exception", ex);
                        if (errorListener != null) {
                            errorListener.onError(ex);
                        }
                    }

                    // Completion follows both success and caught exceptions; e.onError is never
                    // called, so subscribers learn of failures only through the ErrorListener.
                    e.onComplete();

                    return null;
                }
            }.execute();
        });
    }

    /**
     * Opens the connection for this request without logging in, since perform has already ensured
     * a token. Headers are set before con.connect because HttpURLConnection rejects request
     * properties once connected.
     */
    final HttpURLConnection connect() throws IOException {
        URL url = new URL(this.url);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod(method.getString());

        // Skipped when no token is held, as during the first login.
        if (token != null) {
            con.addRequestProperty("Authorization", "Bearer " + token.getValue());
        }

        if (translationLanguage != null && translationLanguage.code != null) {
            // The language code is sent in lower case, so a code of DE becomes de.
            con.addRequestProperty("Accept-Language",
                    translationLanguage.code.toLowerCase());
        }

        if (body != null) {
            con.addRequestProperty("Content-Type", "application/json; charset=utf-8");
        }

        con.connect();

        if (body != null) {
            Log.v(TAG, "connect - sending body");
            // The body is written after connect, and getBytes() encodes the JSON text with the
            // platform default charset.
            con.getOutputStream().write(body.toString().getBytes());
        }

        return con;
    }

    /**
     * Fluent builder that fills a single ApiRequest in place; build returns that same object, so
     * Builder calls made after build still change it.
     */
    public static class Builder<T> {

        private ApiRequest<T> request;

        Builder(Class<T> clazz) {
            request = new ApiRequest<>(clazz);
        }

        public ApiRequest<T> build() { return request; }

        public ApiRequest.Builder<T> body(JsonElement body) {
            request.body = body;
            return this;
        }

        public ApiRequest.Builder<T> method(Method method) {
            request.method = method;
            return this;
        }

        public ApiRequest.Builder<T> translationLanguage(Language language) {
            request.translationLanguage = language;
            return this;
        }

        public ApiRequest.Builder<T> url(String url) {
            // Every url gets maxRows=Integer.MAX_VALUE unless it already contains maxRows=, so
            // /themes becomes /themes?maxRows=2147483647 and /x?a=1 becomes
            // /x?a=1&maxRows=2147483647.
            if (!url.contains("maxRows=")) {
                url += (url.contains("?") ? "&" : "?") + "maxRows=" + Integer.MAX_VALUE;
            }

            request.url = url;

            return this;
        }
    }

    /**
     * getString supplies the verb that connect passes to setRequestMethod.
     */
    public enum Method {
        GET("GET"),
        PUT("PUT"),
        POST("POST"),
        DELETE("DELETE");

        private String string;

        Method(String string) {
            this.string = string;
        }

        public String getString() { return string; }
    }

    /**
     * Receives the caught exception on the background thread; perform passes null when no listener
     * is wanted, and errors are then not reported to the caller.
     */
    public interface ErrorListener {
        void onError(Throwable t);
    }
}
