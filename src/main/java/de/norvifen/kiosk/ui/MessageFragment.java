/*
 * Shows a list of cached messages, newest first, beside a detail pane for the selected one and any
 * products linked to it. A cursor loader fills the list adapter. When loading finishes with
 * nothing selected, it selects the message named in the arguments, or else the first row.
 * selectMessage then fills the detail pane, marks the message read locally and on the server, and
 * reloads the list. selectedMessageUuid is shared by the adapter, which highlights that row, and
 * by onLoadFinished, which stops auto-selecting once it is set. A menu item listener keeps a
 * welcome image as placeholderImage for messages without their own image.
 */
package de.norvifen.kiosk.ui;

import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.annimon.stream.Objects;
import com.annimon.stream.Stream;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;

import de.norvifen.kiosk.FontManager;
import de.norvifen.kiosk.NativeActivity;
import de.norvifen.kiosk.R;
import de.norvifen.kiosk.api.ApiRequest;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.provider.CacheDataProvider;
import de.norvifen.kiosk.provider.MicroOrmProvider;
import de.norvifen.kiosk.sync.MenuItem;
import de.norvifen.kiosk.sync.Message;
import de.norvifen.kiosk.sync.Product;
import de.norvifen.kiosk.sync.ProductType;
import de.norvifen.kiosk.ui.common.BetterCursorAdapter;
import de.norvifen.kiosk.ui.common.CursorSyncedList;
import de.norvifen.kiosk.ui.common.UiUtil;
import de.norvifen.kiosk.util.LogUtils;

import io.reactivex.Observable;

import java.util.List;

import org.joda.time.LocalDateTime;

/**
 * Fragment for displaying messages.
 */
public class MessageFragment extends CoreFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Optional argument key; when present, the first load selects the message with this id instead
     * of the newest one.
     */
    public static final String ARGS_MESSAGE_ID = "messageId";
    private static final String TAG = LogUtils.makeLogTag(MessageFragment.class);
    private static final int LOADER_ID_MESSAGES = 1;
    private ListView menu;
    private SimpleDraweeView messageImage;
    private TextView messageTitle;
    private TextView messageDate;
    private TextView messageTeaser;
    private TextView messageText;
    private LinearLayout products;

    private BetterCursorAdapter messagesAdapter;
    /**
     * Uuid of the message shown in the detail pane; null until one is selected.
     */
    private String selectedMessageUuid = null;

    public static MessageFragment newInstance(Long messageId) {
        MessageFragment myFragment = new MessageFragment();

        Bundle args;
        // Reuses any arguments the new fragment already has, else starts a new Bundle; a null
        // messageId leaves the key out, so the newest message is shown.
        if (myFragment.getArguments() != null) {
            args = myFragment.getArguments();
        } else {
            args = new Bundle();
        }
        if (messageId != null) {
            args.putLong(ARGS_MESSAGE_ID, messageId);
        }

        myFragment.setArguments(args);
        myFragment.setClearSubItems(true);
        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter starts with no cursor and onLoadFinished supplies one; each row is rebuilt
        // from the cursor by MicroOrm and highlighted when its uuid matches selectedMessageUuid.
        messagesAdapter = new BetterCursorAdapter(getActivity(), R.layout.message_item, null, new String[]{"name"}, new int[]{R.id.title}) {
            @Override
            public void populateView(View view, Context context, Cursor cursor) {
                Message message = MicroOrmProvider.get().fromCursor(cursor, Message.class);
                view.setBackgroundResource(Objects.equals(message.uuid, selectedMessageUuid) ? R.color.transparentblack : R.color.transparent);
                ImageView readIndicator = view.findViewById(R.id.readIndicator);
                // Read messages get a black indicator, unread ones the configured accent colour.
                if (message.read) {
                    readIndicator.setBackgroundColor(Color.BLACK);
                } else {
                    readIndicator.setBackgroundColor(PrefUtils.getAccentColor());
                }

                final SimpleDraweeView image = view.findViewById(R.id.image);
                final String imageFilename = cursor.getString(cursor.getColumnIndex("imagefilename"));
                // The image view's tag remembers which file it shows, so rebinding a row with the
                // same file skips setImageURI. A row without its own image falls back to
                // placeholderImage. With neither, the tag is cleared so a later file is loaded
                // again.
                if (imageFilename != null) {
                    if (!Objects.equals(image.getTag(), imageFilename)) {
                        image.setImageURI("file://" + imageFilename);
                        image.setTag(imageFilename);
                    }
                } else if (placeholderImage != null) {
                    if (!Objects.equals(image.getTag(), placeholderImage)) {
                        image.setImageURI("file://" + placeholderImage);
                        image.setTag(placeholderImage);
                    }
                } else {
                    image.setImageResource(android.R.color.transparent);
                    image.setTag(null);
                }

                TextView date = view.findViewById(R.id.date);
                LocalDateTime dateTime = message.createDate;
                // Builds the weekday abbreviation with dots removed, then the date, so a weekday
                // abbreviated "Mo." shows as "Mo, " followed by dd.MM.yyyy; the detail pane uses
                // the same form plus HH:mm.
                String dateString = dateTime.toString("EEE").replace(".", "");
                dateString = String.format("%s, %s", dateString, dateTime.toString("dd.MM.yyyy"));
                date.setText(dateString);

                TextView title = view.findViewById(R.id.title);
                title.setTypeface(FontManager.getTypeface(getActivity(), "fonts/OpenSans-Light.ttf"), Typeface.BOLD);

                TextView teaser = view.findViewById(R.id.teaser);
                if (message.text != null) {
                    // API 24 and newer take the mode flag; older releases only offer the
                    // one-argument fromHtml.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        teaser.setText(Html.fromHtml(message.text, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        teaser.setText(Html.fromHtml(message.text));
                    }
                } else {
                    teaser.setText(null);
                }
            }
        };

        ((AppContext)getActivity().getApplicationContext()).getMenuItems().addListener(menuItemsListener);

        // The menu item listener registered just above, and removed in onDestroy, keeps
        // placeholderImage current for rows and the detail pane; restartLoader then queries the
        // provider afresh on each onCreate.
        getLoaderManager().restartLoader(LOADER_ID_MESSAGES, null, this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflateAndInject(inflater, container, R.layout.message);

        menu = view.findViewById(R.id.menu);
        menu.setAdapter(messagesAdapter);
        // Reads the clicked row's cursor and copies its imagefilename column into imageFile, which
        // selectMessage uses for the detail image.
        menu.setOnItemClickListener((parent, itemView, position, id) -> {
            Cursor cursor = (Cursor) messagesAdapter.getItem(position);
            Message message = MicroOrmProvider.get().fromCursor(cursor, Message.class);
            message.imageFile = cursor.getString(cursor.getColumnIndex("imagefilename"));
            selectMessage(message);
        });

        messageImage = view.findViewById(R.id.message_image);
        messageTitle = view.findViewById(R.id.message_title);
        messageTitle.setTypeface(FontManager.getTypeface(getActivity(), "fonts/OpenSans-Light.ttf"), Typeface.BOLD);
        messageDate = view.findViewById(R.id.message_date);
        messageTeaser = view.findViewById(R.id.message_teaser);
        messageText = view.findViewById(R.id.message_text);
        products = view.findViewById(R.id.products);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((AppContext)getActivity().getApplicationContext()).getMenuItems().removeListener(menuItemsListener);
    }

    private void selectMessage(Message message) {
        // Set first so that the list reload triggered below highlights this row and onLoadFinished
        // does not select another message.
        selectedMessageUuid = message.uuid;
        // Only an unread message is written. The local row is set to read=1 by uuid, and the
        // loader is restarted to redraw the indicator. A PUT with Read=true to the message's read
        // endpoint tells the server.
        if (!message.read) {
            ContentValues values = new ContentValues();
            values.put("read", 1);
            getActivity().getContentResolver().update(CacheDataProvider.URI_MESSAGE, values, String.format("%s=?", "uuid"), new String[]{String.valueOf(message.uuid)});
            getLoaderManager().restartLoader(LOADER_ID_MESSAGES, null, this);

            JsonObject payload = new JsonObject();
            payload.addProperty("Read", true);
            ApiRequest.put("https://api.kiosk.example/v1/messages/" + message.uuid + "/read", JsonObject.class)
                    .body(payload)
                    .build()
                    .perform()
                    .onErrorResumeNext(throwable -> {
                        throwable.printStackTrace();
                        return Observable.empty();
                    })
                    .subscribe();
        }

        // The detail image falls back from the message's own file to placeholderImage, then to a
        // transparent image.
        if (message.imageFile != null) {
            messageImage.setImageURI("file://" + message.imageFile);
        } else if (placeholderImage != null) {
            messageImage.setImageURI("file://" + placeholderImage);
        } else {
            messageImage.setImageResource(android.R.color.transparent);
            messageImage.setBackgroundColor(getResources().getColor(R.color.transparent));
        }
        messageTitle.setText(message.name);
        LocalDateTime dateTime = message.createDate;
        String dateString = dateTime.toString("EEE").replace(".", "");
        dateString = String.format("%s, %s", dateString, dateTime.toString("dd.MM.yyyy HH:mm"));
        messageDate.setText(dateString);
        // The teaser line repeats the message name; the full HTML text goes to messageText.
        messageTeaser.setText(message.name);

        if (message.text != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                messageText.setText(Html.fromHtml(message.text, Html.FROM_HTML_MODE_LEGACY));
            } else {
                messageText.setText(Html.fromHtml(message.text));
            }
        } else {
            messageText.setText("");
        }

        // Redraws the rows so the highlight moves to the new selection even when no reload
        // happened.
        messagesAdapter.notifyDataSetChanged();

        final AppContext app = (AppContext) getActivity().getApplicationContext();
        // A product belongs to this message when its messageId equals the message id. Each
        // product's type is looked up by id, giving null when no type matches.
        final List<Product> productList = Stream.of(app.getProducts())
                .filter(product -> Objects.equals(product.messageId, message.getId()))
                .toList();
        products.removeAllViews();
        products.setVisibility(productList.isEmpty() ? View.GONE : View.VISIBLE);

        // A separator goes above the first product and one after each product, so three products
        // give four separators and seven child views; with no products the container is hidden.
        if (!productList.isEmpty()) {
            final View separator = new View(getActivity());
            // Separators are 2 pixels high and full width, with the separator dimension as top and
            // bottom margin.
            final ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
            params.topMargin = params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.separator);
            separator.setLayoutParams(params);
            separator.setBackgroundColor(Color.WHITE);
            products.addView(separator);
        }
        Stream.of(productList)
                .forEach(product -> {
                    final ProductType productType = Stream.of(app.getProductTypes())
                            .filter(pt -> Objects.equals(pt.getId(), product.productTypeId))
                            .findFirst()
                            .orElse(null);
                    final View productView = UiUtil.productToView((NativeActivity) getActivity(), products, product, productType, null, message.getId());
                    products.addView(productView);

                    final View separator = new View(getActivity());
                    final ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
                    params.topMargin = params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.separator);
                    separator.setLayoutParams(params);
                    separator.setBackgroundColor(Color.WHITE);
                    products.addView(separator);
                });
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        switch (id) {
            case LOADER_ID_MESSAGES:
                // Queries every message with the MicroOrm projection, newest createdate first, so
                // row 0 is the most recent.
                return new CursorLoader(getActivity(), CacheDataProvider.URI_MESSAGE,
                        MicroOrmProvider.get().getProjection(Message.class),
                        null, null, "createdate DESC");
            // Unknown loader ids get no loader.
            default: return null;
        }
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_ID_MESSAGES:
                messagesAdapter.swapCursor(cursor);

                // Auto-selection happens only while nothing is selected; reloads after a selection
                // just refresh the list.
                if (selectedMessageUuid == null) {
                    final Bundle args = getArguments();
                    if (args.containsKey(ARGS_MESSAGE_ID)) {
                        final long messageId = args.getLong(ARGS_MESSAGE_ID);
                        Message message;
                        // Walks the cursor until a row's id equals the requested id; if none
                        // matches, nothing is selected.
                        while (cursor.moveToNext()) {
                            message = MicroOrmProvider.get().fromCursor(cursor, Message.class);
                            message.imageFile = cursor.getString(cursor.getColumnIndex("imagefilename"));
                            if (Objects.equals(message.getId(), messageId)) {
                                selectMessage(message);
                                break;
                            }
                        }
                    } else {
                        // Without a requested id, the first row, the newest message, is selected.
                        if (cursor.moveToFirst()) {
                            Message message = MicroOrmProvider.get().fromCursor(cursor, Message.class);
                            message.imageFile = cursor.getString(cursor.getColumnIndex("imagefilename"));
                            selectMessage(message);
                        } else {
                            // no messages: show the image of the first welcome menu item
                            Cursor rspCursor = getActivity().getContentResolver().query(CacheDataProvider.URI_MENUITEM, new String[]{}, String.format("%s=?", "menutypeid"), new String[]{String.valueOf(MenuItem.MenuType.WELCOME.getId())}, "sequence");
                            // With no messages at all, the first WELCOME menu item in sequence
                            // order supplies the detail image if its imagefilename is non-empty;
                            // the cursor is closed either way.
                            if (rspCursor != null) {
                                if (rspCursor.moveToFirst()) {
                                    String imagePath = rspCursor.getString(rspCursor.getColumnIndex("imagefilename"));
                                    if (imagePath != null && !"".equals(imagePath)) {
                                        messageImage.setImageURI("file://" + imagePath);
                                    }
                                }
                                rspCursor.close();
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
    }

    private String placeholderImage = null;
    /**
     * Picks the first WELCOME menu item that has an image file as placeholderImage, or null when
     * none has one; it runs on every change of the menu item list.
     */
    private final CursorSyncedList.ContentChangedListener<MenuItem> menuItemsListener = new CursorSyncedList.ContentChangedListener<MenuItem>() {
        @Override
        public void contentChanged(CursorSyncedList<MenuItem> list) {
            Stream.of(list)
                    .filter(menuItem -> Objects.equals(menuItem.menuType, MenuItem.MenuType.WELCOME))
                    .filter(menuItem -> menuItem.imageFile != null)
                    .findFirst()
                    .ifPresentOrElse(menuItem -> {
                        placeholderImage = menuItem.imageFile;
                    },
                    () -> {
                        placeholderImage = null;
                    });
        }
    };
}
