/*
 * Shows one content item, chosen by the id in the fragment arguments, as a detail page: title with
 * optional distance, image, body text turned from HTML into Android views, attached documents,
 * related products and, when the item has an address or a website, contact buttons, a vCard QR
 * code and opening hours. onCreate reads the id and subscribes to content-item changes.
 * onCreateView builds the views, starts the document and opening-hours cursor loaders and
 * subscribes to product changes. The loader callbacks and the two change listeners then refill
 * those containers on the main thread, and the subscriptions are dropped again in onDestroyView
 * and onDestroy.
 */
package de.norvifen.kiosk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Objects;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.facebook.drawee.view.SimpleDraweeView;

import de.norvifen.kiosk.FontManager;
import de.norvifen.kiosk.NativeActivity;
import de.norvifen.kiosk.R;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.provider.CacheDataProvider;
import de.norvifen.kiosk.provider.MicroOrmProvider;
import de.norvifen.kiosk.sync.ContentItem;
import de.norvifen.kiosk.sync.ContentItemDocument;
import de.norvifen.kiosk.sync.ContentItemOpeningHours;
import de.norvifen.kiosk.sync.Language;
import de.norvifen.kiosk.sync.Product;
import de.norvifen.kiosk.sync.ProductType;
import de.norvifen.kiosk.ui.common.CursorSyncedList;
import de.norvifen.kiosk.ui.common.UiUtil;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.glxn.qrgen.android.QRCode;
import net.glxn.qrgen.core.scheme.VCard;

import org.htmlcleaner.BaseToken;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SimpleHtmlSerializer;
import org.htmlcleaner.TagNode;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Implements the loader callbacks itself, so one fragment serves both cursor loaders and tells
 * them apart by loader id.
 */
public class ContentItemFragment extends CoreFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Bundle key written by both newInstance factories and read back in onCreate.
     */
    public static final String ARGS_CONTENTITEM_ID = "contentitemid";
    private static final String TAG = LogUtils.makeLogTag(ContentItemFragment.class);

    /**
     * Loader ids shared by onCreateLoader, onLoadFinished and onLoaderReset to pick the query and
     * the target views.
     */
    private static final int LOADER_ID_CONTENT_ITEM_OPENING_HOURS = 1;
    private static final int LOADER_ID_CONTENT_ITEM_DOCUMENTS = 2;

    private final Pattern URL_REGEX_PATTERN = Pattern.compile("(?:(?:https?|ftp|file):\\/\\/|www\\.|ftp\\.)(?:\\([-A-Z0-9+&@#\\/%=~_|$?!:,.]*\\)|[-A-Z0-9+&@#\\/%=~_|$?!:,.])*(?:\\([-A-Z0-9+&@#\\/%=~_|$?!:,.]*\\)|[A-Z0-9+&@#\\/%=~_|$])",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    /**
     * Set from the arguments in onCreate; both listeners and both loader queries filter by it.
     */
    private long contentItemId;
    private TextView dummyTextView;

    /**
     * Created in the instance initializer, so both exist before onCreate registers one of them.
     */
    private CursorSyncedList.ContentChangedListener<Product> productListener;
    private CursorSyncedList.ContentChangedListener<ContentItem> contentItemListener;

    /**
     * View fields stay null until onCreateView assigns them, and the contact-related ones stay
     * null when the layout without contact info is used; onLanguageSwitched and the content-item
     * listener check for null for that reason.
     */
    private TextView titleView = null;
    private LinearLayout textLayout = null;
    private LinearLayout documents = null;
    private LinearLayout products = null;
    private Button websiteButton = null;
    private Button mapButton = null;
    private Button qrCodeButton = null;
    private TextView contactTitleView = null;
    private TextView openingHoursTitleTextView = null;
    private TextView openingHoursContentTextView = null;

    {
        // Rebuilds the whole product section from the shared product list each time that list
        // reports a change.
        productListener = new CursorSyncedList.ContentChangedListener<Product>() {
            @Override
            public void contentChanged(CursorSyncedList<Product> cursorSyncedList) {
                // get products
                new Handler(Looper.getMainLooper()).post(() -> {
                    // A change posted just before the fragment went away finds no activity.
                    if (getActivity() == null) {
                        return;
                    }

                    // Clearing first keeps repeated notifications from stacking duplicate product
                    // rows.
                    products.removeAllViews();

                    // Only products whose contentId equals this item's id are shown; the shared
                    // list holds products of all items.
                    List<Product> productList = Stream.of(cursorSyncedList)
                            .filter(product -> Objects.equals(product.contentId, contentItemId))
                            .toList();

                    // An empty result hides the container entirely, so no stray separator stays on
                    // screen.
                    products.setVisibility(!productList.isEmpty() ? View.VISIBLE : View.GONE);

                    // One separator goes above the first product and one below each product, so n
                    // products give n+1 separators; with 2 products the order is separator,
                    // product, separator, product, separator.
                    if (!productList.isEmpty()) {
                        View separatorView = new View(getActivity());

                        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, 2);
                        // Separators are 2 px high with the separator dimension as both top and
                        // bottom margin.
                        layoutParams.bottomMargin = layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.separator);
                        separatorView.setLayoutParams(layoutParams);

                        separatorView.setBackgroundColor(Color.WHITE);

                        products.addView(separatorView);
                    }

                    Stream.of(productList).forEach(product -> {
                        Context applicationContext = getActivity().getApplicationContext();
                        NativeActivity nativeActivity = (NativeActivity) getActivity();

                        // Looks up the product's type in the application-wide list; a product
                        // whose type id matches none gets null passed on to UiUtil.productToView.
                        ProductType productType = Stream.of(((AppContext) applicationContext).getProductTypes())
                                .filter(pt -> Objects.equals(pt.getId(), product.productTypeId))
                                .findFirst()
                                .orElse(null);

                        View productLayout = UiUtil.productToView(nativeActivity, products, product, productType, contentItemId, null);

                        products.addView(productLayout);

                        // separator
                        View separatorView = new View(getActivity());

                        // Same 2 px separator as above the first product.
                        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, 2);
                        layoutParams.bottomMargin = layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.separator);
                        separatorView.setLayoutParams(layoutParams);

                        separatorView.setBackgroundColor(Color.WHITE);

                        products.addView(separatorView);
                    });
                });
            }
        };

        // Refreshes title and body text when the shared content-item list changes, for instance
        // after a sync.
        contentItemListener = new CursorSyncedList.ContentChangedListener<ContentItem>() {
            @Override
            public void contentChanged(CursorSyncedList<ContentItem> cursorSyncedList) {
                // The lookup runs on whatever thread delivers the notification; only the view
                // updates below are posted.
                ContentItem contentItem = Stream.of(cursorSyncedList)
                        .filter(item -> Objects.equals(item.getId(), contentItemId))
                        .findFirst()
                        .orElse(null);

                // An item that a sync removed leaves the view as it is.
                if (contentItem == null) {
                    return;
                }

                // Posting to the main looper keeps the view changes on the UI thread regardless of
                // the calling thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The listener is registered in onCreate, before onCreateView has assigned
                    // these fields, so a change can arrive while they are still null.
                    if (titleView != null) {
                        titleView.setText(contentItem.name);

                        if (contentItem.distance != null) {
                            // Appends the distance with two decimals in the default locale; for
                            // name "Museum" and distance 1.234 the title becomes "Museum (1.23
                            // km)", or "1,23" in a locale with a decimal comma.
                            titleView.setText(String.format("%s (%.2f km)", titleView.getText(), contentItem.distance));
                        }
                    }

                    if (textLayout != null) {
                        // handleText clears the layout first, so the new text replaces the old
                        // views.
                        handleText(textLayout, contentItem);
                    }
                });
            }
        };
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; the id
     * travels in the arguments instead.
     */
    public ContentItemFragment() {
    }

    /**
     * Stores only the item's id; the item itself is looked up again from AppContext when the view
     * is built.
     */
    public static ContentItemFragment newInstance(ContentItem contentItem) {
        ContentItemFragment fragment = new ContentItemFragment();
        Bundle args = new Bundle();
        args.putLong(ARGS_CONTENTITEM_ID, contentItem.getId());
        fragment.setArguments(args);
        return fragment;
    }

    public static ContentItemFragment newInstance(long itemId) {
        ContentItemFragment fragment = new ContentItemFragment();
        Bundle args = new Bundle();
        args.putLong(ARGS_CONTENTITEM_ID, itemId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is non-null only when the fragment was made through a newInstance
        // factory; getLong yields 0 if the key is missing.
        contentItemId = getArguments().getLong(ARGS_CONTENTITEM_ID);

        Log.v(TAG, "onCreate() - ContentItemId: " + contentItemId);

        ((AppContext) getActivity().getApplicationContext()).getContentItems().addListener(contentItemListener);
    }

    /**
     * Any exception while building the view is logged and whatever has been inflated so far is
     * returned, which is null when inflation itself failed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept outside the try so the catch path can still return it.
        View view = null;

        try {
            // dummy view used for content text when no activity is attached
            dummyTextView = new TextView(getActivity());

            // get content item
            AppContext appContext = (AppContext) getActivity().getApplicationContext();

            // If no loaded item has this id, contentItem is null and the first field access below
            // throws, so the catch returns the still-null view.
            ContentItem contentItem = Stream.of(appContext.getContentItems())
                    .filter(item -> Objects.equals(item.getId(), contentItemId))
                    .findFirst()
                    .orElse(null);

            // view layout depends on whether address, etc. exist
            boolean missingAddress  = ((contentItem.street == null) || (contentItem.postalCode == null) || (contentItem.city == null));
            // Contact info counts as missing only when the address is incomplete and there is also
            // no website; with street and city set but no postal code, plus a website,
            // missingAddress is true but missingContactInformation is false, so the full layout is
            // used with the address block hidden and the website button shown.
            boolean missingContactInformation  = missingAddress && (contentItem.website == null);
            // Every contact, button and opening-hours view below is looked up only for the full
            // layout, inside the !missingContactInformation branch.
            int layout = missingContactInformation ? R.layout.contentitem_without_info : R.layout.contentitem;

            // initialize layout
            view = inflateAndInject(inflater, container, layout);

            // image set?
            SimpleDraweeView draweeView = view.findViewById(R.id.image);

            // The view tag holds the hash of the image it shows, so the image is reloaded only
            // when the hash differs from the tag.
            if (contentItem.imageFile != null) {
                if (! Objects.equals(draweeView.getTag(), contentItem.imageHash)) {
                    draweeView.setImageURI("file://" + contentItem.imageFile);

                    draweeView.setTag(contentItem.imageHash);
                }
            } else {
                // Without an image the view is cleared to transparent and its tag reset, so a
                // later image is always loaded.
                draweeView.setImageResource(android.R.color.transparent);

                draweeView.setTag(null);
            }

            // image / text
            titleView = view.findViewById(R.id.title);

            titleView.setText(contentItem.name);

            if (contentItem.distance != null) {
                titleView.setText(String.format("%s (%.2f km)", titleView.getText(), contentItem.distance));
            }

            textLayout = view.findViewById(R.id.text);

            // Builds the first version of the body text; contentItemListener rebuilds it on later
            // changes.
            handleText(textLayout, contentItem);

            // get content item documents (through loader)
            documents = view.findViewById(R.id.documents);

            // restartLoader drops any existing loader with this id and queries again, unlike
            // initLoader used for opening hours, which reuses an existing loader and its last
            // result.
            getLoaderManager().restartLoader(LOADER_ID_CONTENT_ITEM_DOCUMENTS, null, this);

            // get products
            products = view.findViewById(R.id.products);

            // Registered per view and removed in onDestroyView, unlike the content-item listener,
            // which lives from onCreate to onDestroy.
            appContext.getProducts().addListener(productListener);

            // contact information (if existing)
            if (! missingContactInformation) {
                // contact information
                contactTitleView = view.findViewById(R.id.contact_title);

                contactTitleView.setTypeface(
                        FontManager.getTypeface(getActivity(), "fonts/OpenSans-Light.ttf"), Typeface.BOLD);

                // The title is hidden whenever the address is incomplete, even though the website
                // button may still be shown.
                contactTitleView.setVisibility(missingAddress ? View.GONE : View.VISIBLE);

                // additional content
                TextView contactContentView = view.findViewById(R.id.contact_content);

                // Builds street, postal code with city, phone and email lines; see
                // getContactContent.
                String contactContent = getContactContent(contentItem);

                contactContentView.setText(contactContent);
                // Hidden together with the title, so phone and email are not shown either when the
                // address is incomplete.
                contactContentView.setVisibility(missingAddress ? View.GONE : View.VISIBLE);

                // website
                websiteButton = view.findViewById(R.id.website_button);

                websiteButton.setTypeface(FontManager.getTypeface(getActivity(), "fonts/fontawesome-webfont.ttf"));

                // The first argument is a glyph from the Font Awesome font set just above;
                // onLanguageSwitched repeats this call to relabel the button.
                UiUtil.setTextViewText(websiteButton, "\uf0ac", getString(R.string.website));

                // The website is captured from the item loaded when the view was built; later
                // changes to the item do not reach this click handler.
                if (contentItem.website != null) {
                    websiteButton.setOnClickListener(v -> {
                        // create new fragment
                        CoreFragment fragment = WebsiteFragment.newInstance(contentItem.website);

                        // show fragment
                        ((CoreActivity) getActivity()).switchFragment(fragment, true);
                    });
                } else {
                    websiteButton.setVisibility(View.GONE);
                }

                // routing
                mapButton = view.findViewById(R.id.routing_button);

                mapButton.setTypeface(FontManager.getTypeface(getActivity(), "fonts/fontawesome-webfont.ttf"));

                UiUtil.setTextViewText(mapButton, "\uf041", getString(R.string.map));

                Double latitude = contentItem.latitude;
                Double longitude = contentItem.longitude;

                // Both coordinates must be present; the map page is then opened by a relative path
                // with the item id, e.g. id 42 gives "GeoContent/Map?geoContentId=42".
                if ((latitude != null) && (longitude != null)) {
                    mapButton.setOnClickListener(v -> {
                        // create new fragment
                        ContentNoneNativeFragment fragment = ContentNoneNativeFragment.newInstance("GeoContent/Map?geoContentId=" +  String.valueOf(contentItem.getId()));

                        // show fragment
                        ((CoreActivity) getActivity()).switchFragment(fragment, true);
                    });
                } else {
                    mapButton.setVisibility(View.GONE);
                }

                // QR code
                qrCodeButton = view.findViewById(R.id.qr_code_button);

                qrCodeButton.setTypeface(FontManager.getTypeface(getActivity(), "fonts/fontawesome-webfont.ttf"));

                UiUtil.setTextViewText(qrCodeButton, "\uf029", getString(R.string.qr_code));

                // The vCard is built fresh on each click from the item captured when the view was
                // built.
                qrCodeButton.setOnClickListener(v -> {
                    View dialogView = inflater.inflate(R.layout.qr_code_dialog, null);

                    VCard vcard = new VCard();

                    // Address is "street, postal city": street S, postal P and city C give "S, P
                    // C". A postal code without a city is dropped, and a city alone gives just
                    // "C".
                    StringBuilder addressBuilder = new StringBuilder();

                    if (contentItem.street != null) {
                        addressBuilder.append(contentItem.street);
                    }

                    if (contentItem.city != null) {
                        if (addressBuilder.length() > 0) {
                            addressBuilder.append(", ");
                        }

                        if (contentItem.postalCode != null) {
                            addressBuilder.append(contentItem.postalCode);
                            addressBuilder.append(" ");
                        }

                        addressBuilder.append(contentItem.city);
                    }

                    // An empty builder means neither street nor city was set, and then no address
                    // is put into the vCard.
                    if (addressBuilder.length() > 0) {
                        vcard.setAddress(addressBuilder.toString());
                    }

                    if (contentItem.phone != null) {
                        vcard.setPhoneNumber(contentItem.phone);
                    }

                    if (contentItem.email != null) {
                        vcard.setEmail(contentItem.email);
                    }

                    if (contentItem.website != null) {
                        vcard.setWebsite(contentItem.website);
                    }

                    ImageView qrCodeImageView = dialogView.findViewById(R.id.image);

                    // Renders the vCard as a 400 x 400 px QR bitmap on the UI thread.
                    qrCodeImageView.setImageBitmap(QRCode.from(vcard).withSize(400, 400).bitmap());

                    // The dialog has no buttons and is closed by the user in the usual way.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setView(dialogView);

                    AlertDialog dialog = builder.create();

                    dialog.show();
                });

                // opening hours
                openingHoursTitleTextView = view.findViewById(R.id.opening_hours_title);

                openingHoursTitleTextView.setTypeface(
                        FontManager.getTypeface(getActivity(), "fonts/OpenSans-Light.ttf"), Typeface.BOLD);

                openingHoursContentTextView = view.findViewById(R.id.opening_hours_content);

                // Started only in the full layout, since onLoadFinished and onLoaderReset write to
                // the opening-hours views assigned just above.
                getLoaderManager().initLoader(LOADER_ID_CONTENT_ITEM_OPENING_HOURS, null, this);
            }

            return view;
        } catch (Exception e) {
            // Logged and swallowed, so the caller may receive null or a partly filled view.
            Log.e(TAG, "onCreateView()", e);
        }

        return view;
    }

    /**
     * Called from onCreateView and again from contentItemListener, each time with the same text
     * container.
     */
    private void handleText(LinearLayout layout, ContentItem contentItem) {
        // Repeated calls must start from an empty container, or the old text would stay above the
        // new one.
        layout.removeAllViews();

        if (contentItem.text != null) {
            // parse text using HTML cleaner
            CleanerProperties cleanerProperties = new CleanerProperties();

            // These properties are also used by the serializer that htmlToViews creates from
            // htmlCleaner.getProperties().
            cleanerProperties.setOmitDoctypeDeclaration(true);
            cleanerProperties.setOmitXmlDeclaration(true);

            HtmlCleaner htmlCleaner = new HtmlCleaner(cleanerProperties);

            // findElementByName searches recursively for body; if none is found, ofNullable yields
            // an empty stream and no text views are added.
            Stream.ofNullable(htmlCleaner.clean(contentItem.text).findElementByName("body", true))
                    .flatMap(htmlNode -> Stream.of(htmlToViews(htmlCleaner, htmlNode)))
                    .forEach(view -> {
                        // initTextViewForContent can return the same dummy view many times, and
                        // addView throws if a view already has a parent, so the view is detached
                        // before it is added.
                        ViewParent viewParent = view.getParent();

                        if ((viewParent != null) && (viewParent instanceof ViewGroup)) {
                            ViewGroup parentViewGroup = (ViewGroup) viewParent;

                            parentViewGroup.removeView(view);
                        }

                        layout.addView(view);
                    });

            // qr code?
            if (contentItem.contentType == ContentItem.ContentType.QR_CODE) {
                // The search runs over the raw text, markup included, so a URL inside an href
                // attribute can be the first match; the pattern stops at a quote.
                Matcher matcher = URL_REGEX_PATTERN.matcher(contentItem.text);

                if (matcher.find()) {
                    ImageView imageView = new ImageView(getActivity());

                    // Only the first match is encoded; the QR image is added after all text views.
                    imageView.setImageBitmap(QRCode.from(matcher.group()).withSize(400, 400).bitmap());

                    layout.addView(imageView);
                }
            }
        }
    }

    /**
     * Re-reads the translated labels after a language change; views that were never created for
     * the short layout are skipped.
     */
    @Override
    public void onLanguageSwitched(Language language) {
        if (websiteButton != null) {
            UiUtil.setTextViewText(websiteButton, "\uf0ac", getString(R.string.website));
        }

        if (mapButton != null) {
            UiUtil.setTextViewText(mapButton, "\uf041", getString(R.string.map));
        }

        if (qrCodeButton != null) {
            UiUtil.setTextViewText(qrCodeButton, "\uf029", getString(R.string.qr_code));
        }

        if (contactTitleView != null) {
            contactTitleView.setText(R.string.geocontent_contact_title);
        }

        if (openingHoursTitleTextView != null) {
            openingHoursTitleTextView.setText(R.string.geocontent_opening_hours_title);
        }
    }

    /**
     * Undoes the addListener call made in onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removes the listener added in onCreateView. It lives as long as the view.
        ((AppContext) getActivity().getApplicationContext()).getProducts().removeListener(productListener);
    }

    /**
     * getActivity() is still available here, since the fragment has not yet been detached.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the listener added in onCreate. It lives as long as the fragment, not as long
        // as its view.
        AppContext appContext = (AppContext) getActivity().getApplicationContext();

        appContext.getContentItems().removeListener(contentItemListener);
    }

    /**
     * Shared styling for every text view built from the item's HTML.
     */
    private TextView initTextViewForContent() {
        Activity activity = getActivity();

        // The one dummy view is returned for every call while detached; handleText takes care of
        // its parent.
        if (activity == null) {
            // return dummy view as current activity is null
            return dummyTextView;
        }

        TextView textView = new TextView(activity);

        textView.setTypeface(FontManager.getTypeface(getActivity(), "fonts/OpenSans-Light.ttf"));

        textView.setTextColor(Color.WHITE);
        // Link color follows the accent color preference.
        textView.setLinkTextColor(PrefUtils.getAccentColor());
        // setTextSize(float) takes scaled pixels, so 16 follows the user's font scale.
        textView.setTextSize(16);

        textView.setSingleLine(false);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // Needed so the ClickableSpans created in parseHtml react to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        return textView;
    }

    /**
     * Converts an HTML string to styled text whose links open in the app; null input gives an
     * empty Spanned instead of null.
     */
    private Spanned parseHtml(String html) {
        return Optional.ofNullable(html)
                .map(htmlString -> {
                    // FROM_HTML_MODE_LEGACY keeps the spacing of the older single-argument
                    // fromHtml, which is used below API 24.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        return Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY);
                    } else {
                        return Html.fromHtml(htmlString);
                    }
                })
                .map(spanned -> {
                    // A mutable copy is needed so the URL spans can be swapped.
                    SpannableStringBuilder strBuilder = new SpannableStringBuilder(spanned);

                    // getSpans returns an array snapshot, so setting and removing spans in the
                    // loop does not disturb the iteration.
                    URLSpan[] spansArr = strBuilder.getSpans(0, spanned.length(), URLSpan.class);

                    for (URLSpan span : spansArr) {
                        int start = strBuilder.getSpanStart(span);
                        int end = strBuilder.getSpanEnd(span);
                        int flags = strBuilder.getSpanFlags(span);

                        // Replaces the default URLSpan behaviour, which launches a view intent,
                        // with opening the link in a WebsiteFragment inside the activity.
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View view) {
                                CoreFragment fragment = WebsiteFragment.newInstance(span.getURL());

                                if (fragment != null) {
                                    ((NativeActivity) getActivity()).switchFragment(fragment);
                                }
                            }
                        };

                        // The new span takes the URLSpan's exact range and flags, so the link
                        // covers the same characters as before.
                        strBuilder.setSpan(clickableSpan, start, end, flags);

                        strBuilder.removeSpan(span);
                    }

                    return strBuilder;
                })
                // fallback is an empty string
                .orElse(SpannableStringBuilder.valueOf(""));
    }

    /**
     * Returns its TextView at once but fills it later: the HTML is parsed by an AsyncTask and set
     * in onPostExecute on the UI thread.
     */
    private TextView tokensToTextView(List<BaseToken> tokens, SimpleHtmlSerializer serializer) {
        TextView textView = initTextViewForContent();

        // Element tokens are each wrapped in a div and serialized back to HTML, text tokens add
        // their plain content, and any other token type, such as comments, adds nothing.
        String text = Stream.of(tokens)
                .map(token -> {
                    if (token instanceof TagNode) {
                        TagNode tagNode = new TagNode("div");

                        tagNode.addChild(token);

                        return serializer.getAsString(tagNode, true);
                    }

                    if (token instanceof ContentNode) {
                        return ((ContentNode) token).getContent();
                    }

                    return "";
                })
                .collect(Collectors.joining());

        // Parsing runs off the UI thread; the text view, possibly the shared dummy, is only
        // touched in onPostExecute.
        new AsyncTask<Void, Void, Spanned>() {
            @Override
            protected Spanned doInBackground(Void... voids) {
                return parseHtml(text);
            }

            @Override
            protected void onPostExecute(Spanned spanned) {
                textView.setText(spanned);
            }
        }.execute();

        return textView;
    }

    /**
     * Turns the direct children of one HTML element into views in document order, yielding an
     * empty list for a non-element token. Runs of ordinary children become one text view, while
     * each table and ul child becomes its own views; body children p, text, table, p give a text
     * view for p plus text, a TableLayout, then a text view for the last p. Only direct children
     * are inspected, so a table inside a div stays part of that div's HTML.
     */
    private List<View> htmlToViews(HtmlCleaner htmlCleaner, BaseToken token) {
        List<View> views = new ArrayList<>();

        if (token instanceof TagNode) {
            TagNode nodeTag = (TagNode) token;

            SimpleHtmlSerializer serializer = new SimpleHtmlSerializer(htmlCleaner.getProperties());

            List<BaseToken> tokens = new ArrayList<>();

            // tokens collects the current run of ordinary children until a table or list, or the
            // end, flushes it into one text view.
            Stream.of(nodeTag.getAllChildren()).forEach(child -> {
                boolean addToTokens = true;

                if (child instanceof TagNode) {
                    TagNode tagNode = (TagNode) child;

                    // Despite the name, the list also holds ul, since both break the current text
                    // run.
                    List<String> tableNames = Arrays.asList("table", "ul");
                    String name = tagNode.getName();

                    if (tableNames.contains(name)) {
                        // Flushing before the table or list keeps the text that precedes it above
                        // it.
                        if (! tokens.isEmpty()) {
                            // convert all tokens that were found so far
                            views.add(tokensToTextView(tokens, serializer));
                        }

                        // clear old tokens list
                        tokens.clear();

                        switch (name) {
                            case "table": {
                                // The recursive search collects rows from thead, tbody and any
                                // nested table alike, in one flat sequence.
                                TagNode[] tableRows = tagNode.getElementsByName("tr", true);

                                // A table without rows adds no view at all.
                                if (tableRows.length > 0) {
                                    TableLayout tableLayout = new TableLayout(getActivity());

                                    Stream.of(tableRows)
                                            .map(rowTag -> {
                                                TableRow tableRow = new TableRow(getActivity());

                                                // Only td cells are taken, so th header cells are
                                                // not shown; each cell becomes its own text view
                                                // built through tokensToTextView.
                                                Stream.of(rowTag.getElementsByName("td", true))
                                                        .map(cellTag -> tokensToTextView(Collections.singletonList(cellTag), serializer))
                                                        .forEach(tableRow::addView);

                                                ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(
                                                        new ViewGroup.LayoutParams(
                                                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                ViewGroup.LayoutParams.WRAP_CONTENT));

                                                marginLayoutParams.bottomMargin = 5;

                                                tableRow.setLayoutParams(marginLayoutParams);

                                                return tableRow;
                                            })
                                            .forEach(tableLayout::addView);

                                    views.add(tableLayout);
                                }

                                break;
                            }
                            case "ul": {
                                // Each li, nested ones included since the search is recursive,
                                // becomes a separate bulleted text view.
                                Stream.of(tagNode.getElementsByName("li", true))
                                        .map(liTag -> {
                                            // getText() yields the item's plain text without
                                            // markup; newlines are turned into <br /> so they
                                            // survive HTML parsing, which otherwise collapses them
                                            // as whitespace.
                                            Spanned text = parseHtml(liTag.getText().toString().replaceAll("\n", "<br />"));

                                            SpannableString spannableString = new SpannableString(text);
                                            // The bullet spans the whole item, with a 15 px gap
                                            // between bullet and text.
                                            spannableString.setSpan(new BulletSpan(15), 0, text.length(), 0);

                                            TextView textView = initTextViewForContent();

                                            textView.setText(spannableString);

                                            return textView;
                                        })
                                        .forEach(views::add);

                                break;
                            }
                        }

                        // Tables and lists are handled here and never join the text run.
                        addToTokens = false;
                    }
                }

                if (addToTokens) {
                    tokens.add(child);
                }
            });

            // Flushes the text that follows the last table or list.
            if (! tokens.isEmpty()) {
                // convert all remaining tokens
                views.add(tokensToTextView(tokens, serializer));
            }
        }

        return views;
    }

    /**
     * Joins street, "postal city", phone and email with newlines, skipping missing parts without
     * leaving blank lines; street S, no postal code, city C and phone T give "S\n<phone label>:
     * T", since the city needs the postal code to appear.
     */
    private String getContactContent(ContentItem contentItem) {
        StringBuilder contactContentBuilder = new StringBuilder();

        if (contentItem.street != null) {
            contactContentBuilder.append(contentItem.street);
        }

        // Postal code and city are shown only as a pair, unlike the vCard address, which keeps a
        // city without postal code.
        if ((contentItem.postalCode != null) && (contentItem.city != null)) {
            if (contactContentBuilder.length() > 0) {
                contactContentBuilder.append("\n");
            }

            contactContentBuilder.append(contentItem.postalCode);
            contactContentBuilder.append(" ");
            contactContentBuilder.append(contentItem.city);
        }

        if (contentItem.phone != null) {
            if (contactContentBuilder.length() > 0) {
                contactContentBuilder.append("\n");
            }

            contactContentBuilder.append(getString(R.string.phone));
            contactContentBuilder.append(": ");
            contactContentBuilder.append(contentItem.phone);
        }

        if (contentItem.email != null) {
            if (contactContentBuilder.length() > 0) {
                contactContentBuilder.append("\n");
            }

            contactContentBuilder.append(getString(R.string.email));
            contactContentBuilder.append(": ");
            contactContentBuilder.append(contentItem.email);
        }

        // Empty when none of the four parts is set.
        return contactContentBuilder.toString();
    }

    /**
     * Formats one opening-hours record: an optional "dd.MM. - dd.MM." date range, then one line
     * per day or run of identical consecutive days, then an appointment note. The result is empty
     * if nothing applies, and onLoadFinished skips empty results.
     */
    public String getOpeningHours(ContentItemOpeningHours contentItemOpeningHours) {
        // Weekday names come from the language chosen in the preferences, through its code in
        // lower case; if no loaded language matches, German is used.
        Locale locale = Stream.of(((AppContext) getActivity().getApplicationContext()).getLanguages())
                .filter(language -> Objects.equals(language.getId(), PrefUtils.getLanguageId()))
                .map(language -> new Locale(language.code.toLowerCase()))
                .findFirst()
                .orElse(Locale.GERMANY);

        // getShortWeekdays is indexed by the Calendar day constants, so index 0 is unused and
        // MONDAY..SUNDAY pick the names directly.
        String[] shortWeekdays = DateFormatSymbols.getInstance(locale).getShortWeekdays();

        List<OpeningHour> openingHours = new ArrayList<>();

        // Days are added Monday to Sunday, the order the merging loop below depends on; dots are
        // removed from the names, so an abbreviation written with a trailing full stop loses it.
        openingHours.add(new OpeningHour(
                shortWeekdays[Calendar.MONDAY].replaceAll("\\.", ""),
                contentItemOpeningHours.getMondayFrom1(),
                contentItemOpeningHours.getMondayTo1(),
                contentItemOpeningHours.getMondayFrom2(),
                contentItemOpeningHours.getMondayTo2(),
                contentItemOpeningHours.isMondayOff()));

        openingHours.add(new OpeningHour(
                shortWeekdays[Calendar.TUESDAY].replaceAll("\\.", ""),
                contentItemOpeningHours.getTuesdayFrom1(),
                contentItemOpeningHours.getTuesdayTo1(),
                contentItemOpeningHours.getTuesdayFrom2(),
                contentItemOpeningHours.getTuesdayTo2(),
                contentItemOpeningHours.isTuesdayOff()));

        openingHours.add(new OpeningHour(
                shortWeekdays[Calendar.WEDNESDAY].replaceAll("\\.", ""),
                contentItemOpeningHours.getWednesdayFrom1(),
                contentItemOpeningHours.getWednesdayTo1(),
                contentItemOpeningHours.getWednesdayFrom2(),
                contentItemOpeningHours.getWednesdayTo2(),
                contentItemOpeningHours.isWednesdayOff()));

        openingHours.add(new OpeningHour(
                shortWeekdays[Calendar.THURSDAY].replaceAll("\\.", ""),
                contentItemOpeningHours.getThursdayFrom1(),
                contentItemOpeningHours.getThursdayTo1(),
                contentItemOpeningHours.getThursdayFrom2(),
                contentItemOpeningHours.getThursdayTo2(),
                contentItemOpeningHours.isThursdayOff()));

        openingHours.add(new OpeningHour(
                shortWeekdays[Calendar.FRIDAY].replaceAll("\\.", ""),
                contentItemOpeningHours.getFridayFrom1(),
                contentItemOpeningHours.getFridayTo1(),
                contentItemOpeningHours.getFridayFrom2(),
                contentItemOpeningHours.getFridayTo2(),
                contentItemOpeningHours.isFridayOff()));

        openingHours.add(new OpeningHour(
                shortWeekdays[Calendar.SATURDAY].replaceAll("\\.", ""),
                contentItemOpeningHours.getSaturdayFrom1(),
                contentItemOpeningHours.getSaturdayTo1(),
                contentItemOpeningHours.getSaturdayFrom2(),
                contentItemOpeningHours.getSaturdayTo2(),
                contentItemOpeningHours.isSaturdayOff()));

        openingHours.add(new OpeningHour(
                shortWeekdays[Calendar.SUNDAY].replaceAll("\\.", ""),
                contentItemOpeningHours.getSundayFrom1(),
                contentItemOpeningHours.getSundayTo1(),
                contentItemOpeningHours.getSundayFrom2(),
                contentItemOpeningHours.getSundayTo2(),
                contentItemOpeningHours.isSundayOff()));

        StringBuilder stringBuilder = new StringBuilder();

        LocalDate startDate = contentItemOpeningHours.getStartDate();
        LocalDate endDate = contentItemOpeningHours.getEndDate();

        // The date range is printed only when both ends are set, and it goes on the first line.
        if ((startDate != null) && (endDate != null)) {
            stringBuilder.append(startDate.toString("dd.MM."));
            stringBuilder.append(" - ");
            stringBuilder.append(endDate.toString("dd.MM."));
        }

        // i is advanced inside the loop as well, to skip days merged into a run.
        for (int i = 0; i < openingHours.size(); i++) {
            OpeningHour openingHour = openingHours.get(i);

            LocalTime from1 = openingHour.getFrom1();
            LocalTime to1 = openingHour.getTo1();

            // Closed days always get their own line and are never merged with neighbours.
            if (openingHour.isOff()) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("\n");
                }

                stringBuilder.append(openingHour.getLabel());
                stringBuilder.append(": ");
                stringBuilder.append(getString(R.string.contentitem_opening_hours_off));
            } else if (from1 != null) {
                OpeningHour nextOpeningHour = null;

                // Starting at j = i always matches the day itself, so nextOpeningHour is never
                // null after this loop. Example with Mon-Fri equal and Sat different, i = 0: j =
                // 0..4 match and raise i to 5, j = 5 fails and lowers i to 4, and the outer i++
                // then moves on to Saturday, with nextOpeningHour = Friday.
                for (int j = i; j < openingHours.size(); j++) {
                    OpeningHour otherOpeningHour = openingHours.get(j);

                    // equals ignores the label, so days with the same times and off flag count as
                    // equal.
                    if (otherOpeningHour.equals(openingHour)) {
                        nextOpeningHour = otherOpeningHour;
                        i++;
                    } else {
                        // Undoes one step, because the outer loop's own i++ will move to this
                        // first non-matching day.
                        i--;
                        break;
                    }
                }

                if (stringBuilder.length() > 0) {
                    stringBuilder.append("\n");
                }

                stringBuilder.append(openingHour.getLabel());

                // A single-day run ends on the same day, so only runs of several days get "-last";
                // Mon to Fri in English gives "Mon-Fri".
                if ((nextOpeningHour != null) && (! nextOpeningHour.getLabel().equals(openingHour.getLabel()))) {
                    stringBuilder.append("-");
                    stringBuilder.append(nextOpeningHour.getLabel());
                }

                stringBuilder.append(": ");

                // With no closing time the line reads "<from label> 08:00" instead of a range.
                if (to1 == null) {
                    stringBuilder.append(getString(R.string.contentitem_opening_hours_from));
                    stringBuilder.append(" ");
                }

                // The Joda pattern kk is the 1-24 clock hour, so midnight prints as "24:00", never
                // "00:00".
                stringBuilder.append(from1.toString("kk:mm"));

                if (to1 != null) {
                    stringBuilder.append("-");
                    stringBuilder.append(to1.toString("kk:mm"));
                }

                LocalTime from2 = openingHour.getFrom2();
                LocalTime to2 = openingHour.getTo2();

                // The second interval appears only when both of its ends are set, e.g. "Mon-Fri:
                // 08:00-12:00, 13:00-17:00".
                if ((from2 != null) && (to2 != null)) {
                    stringBuilder.append(", ");
                    stringBuilder.append(from2.toString("kk:mm"));
                    stringBuilder.append("-");
                    stringBuilder.append(to2.toString("kk:mm"));
                }
            }
        }

        // The appointment note is added on its own line even if no days were printed.
        if (contentItemOpeningHours.hasAppointments()) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append("\n");
            }

            stringBuilder.append(getString(R.string.contentitem_opening_hours_appointment));
        }

        return stringBuilder.toString();
    }

    /**
     * Both queries select rows by this item's id; documents are sorted by their sequence column,
     * opening hours are left unsorted.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_ID_CONTENT_ITEM_OPENING_HOURS: {
                return new CursorLoader(
                        getActivity(),
                        CacheDataProvider.URI_CONTENTITEMOPENINGHOURS,
                        MicroOrmProvider.get().getProjection(ContentItemOpeningHours.class),
                        "contentitemid=?",
                        new String[]{ String.valueOf(contentItemId) },
                        null);
            }

            case LOADER_ID_CONTENT_ITEM_DOCUMENTS: {
                return new CursorLoader(
                        getActivity(),
                        CacheDataProvider.URI_CONTENTITEM_DOCUMENT,
                        MicroOrmProvider.get().getProjection(ContentItemDocument.class),
                        "contentitemid=?",
                        new String[]{ String.valueOf(contentItemId) },
                        "sequence");
            }
        }

        // Reached only for an id other than the two constants above.
        return null;
    }

    /**
     * LoaderManager delivers results on the main thread, so the views can be updated directly.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_ID_CONTENT_ITEM_OPENING_HOURS: {
                // An item may have several opening-hours records, e.g. one per date range; each is
                // formatted and they are joined with newlines.
                if (cursor.getCount() > 0) {
                    // convert cursor to content item opening hours
                    List<ContentItemOpeningHours> openingHours = MicroOrmProvider.get().listFromCursor(cursor, ContentItemOpeningHours.class);

                    StringBuilder openingHoursBuilder = new StringBuilder();

                    for (ContentItemOpeningHours oh : openingHours) {
                        String content = getOpeningHours(oh);

                        // Records whose text is empty add no blank line.
                        if (! "".equals(content)) {
                            if (openingHoursBuilder.length() > 0) {
                                openingHoursBuilder.append("\n");
                            }

                            openingHoursBuilder.append(content);
                        }
                    }

                    openingHoursContentTextView.setText(openingHoursBuilder.toString());
                } else {
                    // No rows at all hides the whole opening-hours block.
                    openingHoursTitleTextView.setVisibility(View.GONE);
                    openingHoursContentTextView.setVisibility(View.GONE);
                }

                break;
            }

            // Refills the document list from scratch, so a new cursor replaces the previous
            // entries.
            case LOADER_ID_CONTENT_ITEM_DOCUMENTS: {
                documents.removeAllViews();

                documents.setVisibility(cursor.getCount() > 0 ? View.VISIBLE : View.GONE);

                // Each row shows only its name column, as white text.
                while (cursor.moveToNext()) {
                    TextView textView = new TextView(getActivity());

                    textView.setText(cursor.getString(cursor.getColumnIndex("name")));
                    textView.setTextColor(Color.WHITE);

                    documents.addView(textView);
                }
            }
        }
    }

    /**
     * The cursor is about to be closed, so views built from it are hidden or cleared.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case LOADER_ID_CONTENT_ITEM_OPENING_HOURS: {
                openingHoursTitleTextView.setVisibility(View.GONE);
                openingHoursContentTextView.setVisibility(View.GONE);

                break;
            }

            case LOADER_ID_CONTENT_ITEM_DOCUMENTS: {
                documents.removeAllViews();

                break;
            }
        }
    }

    /**
     * One weekday's times as used by getOpeningHours; the label is display text only and is left
     * out of equals.
     */
    private class OpeningHour {
        private String label;

        private LocalTime from1;
        private LocalTime to1;
        private LocalTime from2;
        private LocalTime to2;

        private boolean off;

        OpeningHour(String label, LocalTime from1, LocalTime to1, LocalTime from2, LocalTime to2, boolean off) {
            this.label = label;

            this.from1 = from1;
            this.to1 = to1;
            this.from2 = from2;
            this.to2 = to2;

            this.off = off;
        }

        public String getLabel() {
            return label;
        }

        public LocalTime getFrom1() {
            return from1;
        }

        public void setFrom1(LocalTime from1) {
            this.from1 = from1;
        }

        public LocalTime getTo1() {
            return to1;
        }

        public void setTo1(LocalTime to1) {
            this.to1 = to1;
        }

        public LocalTime getFrom2() {
            return from2;
        }

        public void setFrom2(LocalTime from2) {
            this.from2 = from2;
        }

        public LocalTime getTo2() {
            return to2;
        }

        public void setTo2(LocalTime to2) {
            this.to2 = to2;
        }

        public boolean isOff() {
            return off;
        }

        public void setOff(boolean off) {
            this.off = off;
        }

        /**
         * Compares all four times and the off flag but not the label, so Monday and Tuesday with
         * identical hours are equal; getOpeningHours merges runs on this.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            if (!(o instanceof OpeningHour)) return false;

            OpeningHour that = (OpeningHour) o;

            if (! timeEquals(that.from1, from1)) return false;

            if (! timeEquals(that.to1, to1)) return false;

            if (! timeEquals(that.from2, from2)) return false;

            if (! timeEquals(that.to2, to2)) return false;

            return that.off == off;
        }

        /**
         * Null-safe, so two missing times of the same slot count as equal.
         */
        private boolean timeEquals(LocalTime time1, LocalTime time2) {
            return Objects.equals(time1, time2);
        }

        /**
         * Includes the label, which equals ignores.
         */
        @Override
        public String toString() {
            return "OpeningHour{" +
                    "label='" + label + '\'' +
                    ", from1=" + from1 +
                    ", to1=" + to1 +
                    ", from2=" + from2 +
                    ", to2=" + to2 +
                    ", off=" + off +
                    '}';
        }
    }
}
