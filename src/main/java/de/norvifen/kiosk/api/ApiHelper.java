package de.norvifen.kiosk.api;

import com.google.gson.JsonObject;

import de.norvifen.kiosk.api.ApiRequest.ErrorListener;
import de.norvifen.kiosk.app.DeviceConfiguration;
import de.norvifen.kiosk.provider.GsonProvider;
import de.norvifen.kiosk.sync.AgeType;
import de.norvifen.kiosk.sync.ChildCountType;
import de.norvifen.kiosk.sync.Country;
import de.norvifen.kiosk.sync.Heartbeat;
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

import io.reactivex.Observable;

import java.util.List;

import static de.norvifen.kiosk.api.ApiRequest.post;

/**
 * Static shortcuts over ApiRequest. Every call here needs ApiRequest.init to have run first,
 * because perform throws otherwise. Calls without an ErrorListener drop IO errors and only log
 * other failures, and the Observable then completes with no items.
 */
public class ApiHelper {

    /**
     * Holds only static members and is never instantiated.
     */
    private ApiHelper() {
    }

    /**
     * Creates multiple {@link Heartbeat Heartbeats}
     *
     * @param heartbeats List of heartbeats to create
     * @param errorListener Errorlisteners instance to get errors in case of
     */
    public static Observable<JsonObject> createHeartbeats(List<Heartbeat> heartbeats,
                                                          ErrorListener errorListener) {
        // The whole list goes out as one JSON array in a single POST, so an empty list sends "[]".
        // ApiRequest.Builder.url also appends maxRows here, even though this is a POST.
        return post(ApiRequest.BASE_URL + "/heartbeats/bulk", JsonObject.class)
                .body(GsonProvider.get().toJsonTree(heartbeats)).build().perform(errorListener);
    }

    /**
     * Creates a new quick feedback
     * using {@link this#createQuickFeedback(int, String, ErrorListener)}
     *
     * @param rating Rating value
     * @param comment Comment to be sent with the feedback
     *
     * @return {@link Observable} with a {@link JsonObject} Containing the new quickfeedback item
     */
    public static Observable<JsonObject> createQuickFeedback(int rating, String comment) {
        // Passes no listener, so a failed request only shows up as completion with no item.
        return createQuickFeedback(rating, comment, null);
    }

    /**
     * Creates a new quick feedback
     *
     * @param rating Rating value
     * @param comment Comment to be sent with the feedback
     * @param errorListener Errorlisteners instance to get errors in case of
     * @return {@link Observable} with a {@link JsonObject} Containing the new quickfeedback item
     */
    public static Observable<JsonObject> createQuickFeedback(int rating, String comment,
                                                             ErrorListener errorListener) {
        // Key names are sent exactly as written here, with capital letters, so renaming them
        // changes the request the backend receives.
        JsonObject object = new JsonObject();
        object.addProperty("Rating", rating);
        object.addProperty("Comment", comment);
        return post(ApiRequest.BASE_URL + "/quickfeedbacks", JsonObject.class)
                .body(object).build().perform(errorListener);
    }

    /**
     * Creates ratings from a given json string
     *
     * @param jsonString JsonString in a valid format for the backend to understand
     * @return {@link Observable} with a {@link JsonObject} Containing the new ratings
     */
    public static Observable<JsonObject> createRating(String jsonString) {
        // The string is parsed before anything is sent, so malformed JSON throws to the caller and
        // never reaches the Observable. A null or empty string parses to null, and the POST then
        // goes out with no body. This overload never reports errors to a listener.
        return post(ApiRequest.BASE_URL + "/ratings", JsonObject.class)
                .body(GsonProvider.get().fromJson(jsonString, JsonObject.class)).build().perform();
    }

    /**
     * Creates guest orders from a given json string
     * using {@link this#createGuestOrders(String, ErrorListener)}
     *
     * @param jsonString JsonString in a valid format for the backend to understand
     * @return {@link Observable} with a {@link JsonObject} Containing the new guestorder
     */
    public static Observable<JsonObject> createGuestOrders(String jsonString) {
        // Same request as the two-argument form, but with no listener to hear about failures.
        return createGuestOrders(jsonString, null);
    }

    /**
     * Creates guest orders from a given json string
     *
     * @param jsonString JsonString in a valid format for the backend to understand
     * @return {@link Observable} with a {@link JsonObject} Containing the new guestorder
     */
    public static Observable<JsonObject> createGuestOrders(String jsonString,
                                                           ErrorListener errorListener) {
        // Parsing happens at call time: malformed JSON throws here, and a null or empty string
        // leads to a POST with no body.
        return post(ApiRequest.BASE_URL + "/guestorders", JsonObject.class)
                .body(GsonProvider.get().fromJson(jsonString, JsonObject.class))
                .build().perform(errorListener);
    }

    /**
     * {@link Observable} that can be used to retrieve all
     * {@link de.norvifen.kiosk.sync.AgeType Agetypes} at
     * once. Requiring a call to perform to start fetching data
     *
     * @return {@link Observable} that can be perform to retrieve all {@link AgeType Agetypes}
     */
    public static Observable<AgeType> getAgeTypes() { return ApiRequest.getAgeTypes().build().perform(); }

    /**
     * {@link Observable} that can be used to retrieve all
     * {@link ChildCountType ChildCountTypes} at
     * once. Requiring a call to perform to start fetching data
     *
     * @return {@link Observable} that can be perform to retrieve all {@link ChildCountType ChildCountTypes}
     */
    public static Observable<ChildCountType> getChildCountTypes() {
        // Every subscription starts a new background request. A response with an "Items" array
        // emits one value per element, and a response with a single "Item" emits one value.
        return ApiRequest.getChildCountTypes().build().perform();
    }

    /**
     * {@link Observable} that can be used to retrieve all
     * {@link Country Countries} at
     * once. Requiring a call to perform to start fetching data
     *
     * @return {@link Observable} that can be perform to retrieve all {@link Country Countries}
     */
    public static Observable<Country> getCountries() {
        return ApiRequest.getCountries().build().perform();
    }

    /**
     * {@link Observable} that can be used to retrieve the current
     * {@link DeviceConfiguration DeviceConfiguration} at
     * once. Requiring a call to perform to start fetching data
     *
     * @return {@link Observable} that can be perform to retrieve all {@link DeviceConfiguration DeviceConfiguration}
     */
    public static Observable<DeviceConfiguration> getConfiguration() {
        // Emits at most one configuration, taken from the response's "Item". If the response has
        // neither "Item" nor "Items", the Observable just completes.
        return ApiRequest.getConfiguration().build().perform();
    }

    /**
     * {@link Observable} that can be used to retrieve all
     * {@link UserProfile current UserProfile} at
     * once. Requiring a call to perform to start fetching data
     *
     * @return {@link Observable} that can be perform to retrieve the {@link UserProfile current UserProfile}
     */
    public static Observable<UserProfile> getCurrentUserProfile() {
        return ApiRequest.getCurrentUserProfile().build().perform();
    }

    /**
     * {@link Observable} that can be used to retrieve the current
     * {@link Visit current Visit} at
     * once. Requiring a call to perform to start fetching data
     *
     * @return {@link Observable} that can be perform to retrieve the {@link Visit current Visit}
     */
    public static Observable<Visit> getCurrentVisit() {
        // Emits nothing and just completes when the response has no "Item" or "Items" field.
        return ApiRequest.getCurrentVisit().build().perform();
    }

    /**
     * {@link Observable} that can be used to retrieve all
     * {@link Language languages} at
     * once. Requiring a call to perform to start fetching data
     *
     * @return {@link Observable} that can be perform to retrieve all {@link Language Languages}
     */
    public static Observable<Language> getLanguages() {
        return ApiRequest.getLanguages().build().perform();
    }

    /**
     * {@link Observable} that can be used to retrieve all
     * {@link Message Messages} at
     * once. Requiring a call to perform to start fetching data
     *
     * @return {@link Observable} that can be perform to retrieve all {@link Message Messages}
     */
    public static Observable<Message> getMessages() {
        return ApiRequest.getMessages().build().perform();
    }

    /**
     * {@link Observable} that can be used to retrieve all
     * {@link ProductType productTypes} at
     * once. Requiring a call to perform to start fetching data
     *
     * @return {@link Observable} that can be perform to retrieve all {@link ProductType ProductTypes}
     */
    public static Observable<ProductType> getProductTypes() {
        return ApiRequest.getProductTypes().build().perform();
    }

    /**
     * {@link Observable} that can be used to retrieve all
     * {@link RatingItemGroup} at
     * once. Requiring a call to perform to start fetching data
     *
     * @return {@link Observable} that can be perform to retrieve all {@link RatingItemGroup RatingItemGroups}
     */
    public static Observable<RatingItemGroup> getRatingItemGroups() {
        return ApiRequest.getRatingItemGroups().build().perform();
    }

    /**
     * {@link Observable} that can be used to retrieve all
     * {@link RatingItemOption RatingItemOptions} for a rating item
     * at
     * once. Requiring a call to perform to start fetching data
     *
     * @param item The {@link RatingItem rating item} to get the options for
     * @return {@link Observable} that can be perform to retrieve all {@link RatingItemOption RatingItemOptions}
     */
    public static Observable<RatingItemOption> getRatingItemOptions(RatingItem item) {
        // The item must not be null, because its uuid becomes part of the request path.
        return ApiRequest.getRatingItemOptions(item).build().perform();
    }

    /**
     * {@link Observable} that can be used to retrieve all
     * {@link RatingItem} at
     * once. Requiring a call to perform to start fetching data
     *
     * @return {@link Observable} that can be perform to retrieve all {@link RatingItem RatingItems}
     */
    public static Observable<RatingItem> getRatingItems() {
        return ApiRequest.getRatingItems().build().perform();
    }

    /**
     * {@link Observable} that can be used to retrieve all
     * {@link Salutation} at
     * once. Requiring a call to perform to start fetching data
     *
     * @return {@link Observable} that can be perform to retrieve all {@link Salutation Salutations}
     */
    public static Observable<Salutation> getSalutations() {
        return ApiRequest.getSalutations().build().perform();
    }

    /**
     * {@link Observable} that can be used to retrieve all
     * {@link Theme themes} at
     * once. Requiring a call to perform to start fetching data
     *
     * @return {@link Observable} that can be perform to retrieve all {@link Theme Themes}
     */
    public static Observable<Theme> getThemes() {
        return ApiRequest.getThemes().build().perform();
    }

    /**
     * {@link Observable} that can be used to retrieve all
     * {@link TravelCompanionType TravelCompanionTypes} at
     * once. Requiring a call to perform to start fetching data
     *
     * @return {@link Observable} that can be perform to retrieve all {@link TravelCompanionType TravelCompanionTypes}
     */
    public static Observable<TravelCompanionType> getTravelCompanionTypes() {
        return ApiRequest.getTravelCompanionTypes().build().perform();
    }

    /**
     * {@link Observable} that can be used to retrieve all
     * {@link TravelDurationType TravelDurationTypes} at
     * once. Requiring a call to perform to start fetching data
     *
     * @return {@link Observable} that can be perform to retrieve all {@link TravelDurationType TravelDurationType}
     */
    public static Observable<TravelDurationType> getTravelDurationTypes() {
        return ApiRequest.getTravelDurationTypes().build().perform();
    }

    /**
     * {@link Observable} that can be used to retrieve all
     * {@link TravelType TravelTypes} at
     * once. Requiring a call to perform to start fetching data
     *
     * @return {@link Observable} that can be perform to retrieve all {@link TravelType TravelTypes}
     */
    public static Observable<TravelType> getTravelTypes() {
        return ApiRequest.getTravelTypes().build().perform();
    }

    /**
     * Sends no Accept-Language header, so the backend's default language applies.
     */
    private static <T> Observable<T> get(String url, Class<T> clazz) {
        return get(url, clazz, null);
    }

    /**
     * The language is only set when non-null. Its code, in lower case, becomes the Accept-Language
     * header in ApiRequest.connect.
     */
    private static <T> Observable<T> get(String url, Class<T> clazz, Language language) {
        ApiRequest.Builder<T> builder = ApiRequest.get(url, clazz);
        if (language != null) {
            builder.translationLanguage(language);
        }
        return builder.build().perform();
    }
}
