/*
 * Shows the confirmation screen after a product purchase, built from a parcelled product and two
 * JSON strings, the order and the confirmation. newInstance writes these into the fragment
 * arguments, and onCreate reads them back and parses the JSON. For that reason, instances have to
 * be created through newInstance. onCreateView fills in the product name, the position count, the
 * date of the first order position and the gross total, then colours the back button. The back
 * button opens a content item, a message screen, or both in that order, depending on which
 * optional ids were supplied.
 */
package de.norvifen.kiosk.ui;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.annimon.stream.Objects;
import com.annimon.stream.Stream;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.norvifen.kiosk.NativeActivity;
import de.norvifen.kiosk.R;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.provider.GsonProvider;
import de.norvifen.kiosk.sync.ContentItem;
import de.norvifen.kiosk.sync.Product;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

import java.text.DecimalFormat;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

public class PurchaseProductThankYouFragment extends CoreFragment {

    public static final String ARGS_PRODUCT = "product";
    public static final String ARGS_ORDER = "order";
    public static final String ARGS_CONFIRMATION = "confirmation";
    public static final String ARGS_CONTENT_ITEM_ID = "contentItemId";
    public static final String ARGS_MESSAGE_ID = "messageId";

    private static final String TAG = LogUtils.makeLogTag(PurchaseProductThankYouFragment.class);

    private Product product;
    private JsonObject order;
    private JsonObject confirmation;
    private Long contentItemId = null;
    private Long messageId = null;

    public static PurchaseProductThankYouFragment newInstance(Product product, String order, String confirmation, Long contentItemId, Long messageId) {
        PurchaseProductThankYouFragment fragment = new PurchaseProductThankYouFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGS_PRODUCT, product);
        args.putString(ARGS_ORDER, order);
        args.putString(ARGS_CONFIRMATION, confirmation);
        // A Bundle cannot hold a null long, so each optional id is stored only when present;
        // onCreate restores null from the missing key.
        if (contentItemId != null) {
            args.putLong(ARGS_CONTENT_ITEM_ID, contentItemId);
        }
        if (messageId != null) {
            args.putLong(ARGS_MESSAGE_ID, messageId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        product = args.getParcelable(ARGS_PRODUCT);
        String orderJson = args.getString(ARGS_ORDER);
        order = GsonProvider.get().fromJson(orderJson, JsonObject.class);
        String confirmationJson = args.getString(ARGS_CONFIRMATION);
        confirmation = GsonProvider.get().fromJson(confirmationJson, JsonObject.class);
        // getLong returns 0 for a missing key, so containsKey is what keeps an absent id null
        // instead of turning it into 0.
        if (args.containsKey(ARGS_CONTENT_ITEM_ID)) {
            contentItemId = args.getLong(ARGS_CONTENT_ITEM_ID);
        }
        if (args.containsKey(ARGS_MESSAGE_ID)) {
            messageId = args.getLong(ARGS_MESSAGE_ID);
        }

        Log.v(TAG, "onCreate() - ProductId: " + product.getId());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // If any step below throws, the exception is logged and the view is returned as far as it
        // was filled; v stays null only when inflation itself fails.
        View v = null;
        try {
            v = inflateAndInject(inflater, container, R.layout.product_purchase_thank_you);

            TextView name = (TextView) v.findViewById(R.id.name);
            name.setText(product.name);

            final Double total;
            // SumGrossPrice is optional. Without it, or when it is null, the price line is left
            // empty.
            if (confirmation.has("SumGrossPrice") && !confirmation.get("SumGrossPrice").isJsonNull()) {
                total = confirmation.get("SumGrossPrice").getAsDouble();
            } else {
                total = null;
            }
            TextView countProduct = (TextView) v.findViewById(R.id.textView5);
            // PositionCount is shown as the raw JSON value converted to a string; if it is absent
            // the field is cleared.
            countProduct.setText(confirmation.has("PositionCount") ? confirmation.get("PositionCount").getAsString() : "");

            TextView purchaseDate = (TextView) v.findViewById(R.id.textView4);
            // The date comes only from the first order position, and each missing level (no
            // Positions, an empty array, no Date) clears the text instead.
            if (order.has("Positions")) {
                JsonArray positions = order.getAsJsonArray("Positions");
                if (positions.size() > 0)  {
                    JsonObject position = positions.get(0).getAsJsonObject();
                    if (position.has("Date")) {
                        // LocalDateTime.parse expects an ISO local date-time string; the result is
                        // shown as day.month.year hour:minute.
                        LocalDateTime localDateTime = LocalDateTime.parse(position.get("Date").getAsString());
                        purchaseDate.setText(localDateTime.toString(DateTimeFormat.forPattern("dd.MM.yyyy HH:mm")));
                    } else {
                        purchaseDate.setText("");
                    }
                } else {
                    purchaseDate.setText("");
                }
            } else {
                purchaseDate.setText("");
            }

            TextView price = (TextView) v.findViewById(R.id.textView3);
            if (total != null) {
                // The pattern always prints two decimals without grouping, e.g. a total of 1234.5
                // becomes "1234.50", using the default locale's decimal separator.
                DecimalFormat priceFormat = new DecimalFormat("#.00");
                price.setText(String.format("%s EUR %s", priceFormat.format(total), getString(R.string.tax_included)));
            } else {
                price.setText("");
            }

            Button back = (Button) v.findViewById(R.id.backButton);
            // mutate() gives this button its own drawable state, so setting the accent colour does
            // not recolour other views that use the same drawable resource.
            GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.button).mutate();
            drawable.setColor(PrefUtils.getAccentColor());
            back.setBackground(drawable);
            back.setTextColor(Color.WHITE);
            back.setOnClickListener((view) -> {
                NativeActivity activity = (NativeActivity) getActivity();
                // The content item is looked up by id in the application's in-memory list; if no
                // item matches, nothing happens for this branch.
                if (contentItemId != null) {
                    List<ContentItem> contentItems =
                            ((AppContext) getActivity().getApplicationContext()).getContentItems();
                    Stream.of(contentItems)
                            .filter(contentItem -> Objects.equals(
                                    Long.valueOf(contentItem.getId()), contentItemId))
                            .findFirst().ifPresent(activity::gotoContentItem);
                }
                if (messageId != null) {
                    activity.switchFragment(MessageFragment.newInstance(messageId));
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "onCreateView()", e);
        }
        return v;
    }
}
