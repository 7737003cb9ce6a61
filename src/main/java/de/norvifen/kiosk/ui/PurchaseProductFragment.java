/*
 * Shows a purchase form for one product and submits it as a guest order. onCreate reads the
 * arguments, resolves the product type id and builds the amount and confirmation-type adapters.
 * onCreateView binds the form, registers listeners on the product and product-type lists and
 * starts a loader for confirmation types. Each list listener looks up its own record and posts
 * fillViews, which fills the form only once both records are known. The purchase button validates
 * the required fields, builds a JSON order, sends it through ApiHelper and on success switches to
 * the thank-you fragment. onDestroy unregisters both listeners.
 */
package de.norvifen.kiosk.ui;

import android.app.DatePickerDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Collectors;
import com.annimon.stream.IntStream;
import com.annimon.stream.Objects;
import com.annimon.stream.Stream;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.norvifen.kiosk.NativeActivity;
import de.norvifen.kiosk.R;
import de.norvifen.kiosk.api.ApiHelper;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.provider.CacheDataProvider;
import de.norvifen.kiosk.provider.MicroOrmProvider;
import de.norvifen.kiosk.sync.ConfirmationType;
import de.norvifen.kiosk.sync.Product;
import de.norvifen.kiosk.sync.ProductType;
import de.norvifen.kiosk.ui.common.BetterListAdapter;
import de.norvifen.kiosk.ui.common.CursorSyncedList;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class PurchaseProductFragment extends CoreFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = LogUtils.makeLogTag(PurchaseProductFragment.class);

    /**
     * Argument keys. The product id is always stored; the other three are written only when
     * non-null, so containsKey tells whether they were given.
     */
    public static final String ARGS_PRODUCT_ID = "productid";
    public static final String ARGS_PRODUCTTYPE_ID = "producttypeid";
    public static final String ARGS_CONTENT_ITEM_ID = "contentItemId";
    public static final String ARGS_MESSAGE_ID = "messageId";

    /**
     * The only loader this fragment starts; onCreateLoader and the other callbacks switch on it.
     */
    private static final int LOADER_ID_CONFIRMATION_TYPE = 0;


    private long productId;
    private long productTypeId;
    /**
     * Null means the argument was absent. Both values are only passed through to the thank-you
     * fragment.
     */
    private Long contentItemId = null;
    private Long messageId = null;

    private Product product;
    private ProductType productType;


    /**
     * Pass null for any optional id that does not apply. It is then left out of the bundle rather
     * than stored as 0.
     */
    public static PurchaseProductFragment newInstance(final long productId, final Long productTypeId, final Long contentItemId, final Long messageId) {

        final PurchaseProductFragment fragment = new PurchaseProductFragment();

        final Bundle args = new Bundle();
        args.putLong(ARGS_PRODUCT_ID, productId);

        if (productTypeId != null) {
            args.putLong(ARGS_PRODUCTTYPE_ID, productTypeId);
        }

        if (contentItemId != null) {
            args.putLong(ARGS_CONTENT_ITEM_ID, contentItemId);
        }

        if (messageId != null) {
            args.putLong(ARGS_MESSAGE_ID, messageId);
        }

        fragment.setArguments(args);

        return fragment;
    }

    public PurchaseProductFragment() {}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        productId = args.getLong(ARGS_PRODUCT_ID);

        final AppContext appContext = (AppContext) getActivity().getApplicationContext();
        // The fallback search runs even when the key is present, because Java evaluates the
        // default argument first. If no product matches, the id becomes 0 and productTypeListener
        // then looks for a type with id 0.
        productTypeId = args.getLong(ARGS_PRODUCTTYPE_ID, // if not set, try to fetch the product type id from their respective product.
                Stream.of(appContext.getProducts())
                        .filter(product -> Objects.equals(product.getId(), productId))
                        .map(product -> product.productTypeId)
                        .findFirst()
                        .orElse(0L)
        );
        if (args.containsKey(ARGS_CONTENT_ITEM_ID)) {
            contentItemId = args.getLong(ARGS_CONTENT_ITEM_ID);
        }
        if (args.containsKey(ARGS_MESSAGE_ID)) {
            messageId = args.getLong(ARGS_MESSAGE_ID);
        }

        Log.v(TAG, "onCreate() - ProductId: " + productId + "\tProductTypeId:" + productTypeId);

        final Context baseContext = getActivity().getBaseContext();
        // Built here and attached to the spinner in onCreateView. Its list stays empty until
        // fillViews swaps in the amounts. The closed spinner shows white text and the dropdown
        // rows show black.
        amountSpinnerAdapter = new BetterListAdapter<Integer>() {
            @Override
            public View getView(final int position, View convertView, final ViewGroup parent) {
                // Inflates a row and its holder only when no recycled view is offered. Otherwise
                // the holder stored in the tag is reused.
                if (convertView == null) {
                    convertView = LayoutInflater.from(baseContext).inflate(android.R.layout.simple_spinner_item, parent, false);
                    final ViewHolder holder = new ViewHolder();
                    holder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
                    holder.text1.setTextColor(Color.WHITE);
                    convertView.setTag(holder);
                }
                final Integer item = getItem(position);
                final ViewHolder holder = (ViewHolder) convertView.getTag();
                holder.text1.setText(String.valueOf(item));
                return convertView;
            }

            @Override
            public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(baseContext).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
                    final ViewHolder holder = new ViewHolder();
                    holder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
                    holder.text1.setTextColor(Color.BLACK);
                    convertView.setTag(holder);
                }
                final Integer item = getItem(position);
                final ViewHolder holder = (ViewHolder) convertView.getTag();
                holder.text1.setText(String.valueOf(item));
                return convertView;
            }

            class ViewHolder {
                TextView text1;
            }
        };

        // Filled by onLoadFinished and emptied by onLoaderReset. Each row shows the confirmation
        // type's name.
        confirmationTypeAdapter = new BetterListAdapter<ConfirmationType>() {
            @Override
            public View getView(final int position, View convertView, final ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(baseContext).inflate(android.R.layout.simple_spinner_item, parent, false);
                    final ViewHolder holder = new ViewHolder();
                    holder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
                    holder.text1.setTextColor(Color.WHITE);
                    convertView.setTag(holder);
                }
                final ConfirmationType item = getItem(position);
                final ViewHolder holder = (ViewHolder) convertView.getTag();
                holder.text1.setText(item.name);
                return convertView;
            }

            @Override
            public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(baseContext).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
                    final ViewHolder holder = new ViewHolder();
                    holder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
                    holder.text1.setTextColor(Color.BLACK);
                    convertView.setTag(holder);
                }
                final ConfirmationType item = getItem(position);
                final ViewHolder holder = (ViewHolder) convertView.getTag();
                holder.text1.setText(item.name);
                return convertView;
            }

            class ViewHolder {
                TextView text1;
            }
        };
    }

    /**
     * View references bound in onCreateView and read by fillViews and the purchase handler.
     */
    private TextView nameTextView;
    private Spinner timeSpinner;
    private View timeContainer;
    private BetterListAdapter<Integer> amountSpinnerAdapter;
    private BetterListAdapter<ConfirmationType> confirmationTypeAdapter;
    private Button purchaseButton;
    private View dateTimeContainer;
    private TextView dateTextView;
    private EditText dateEditText;
    private View priceContainer;
    private TextView priceTextView;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, final Bundle savedInstanceState) {
        // Stays null if inflation throws. Any exception in this block is logged and swallowed, and
        // whatever layout exists is returned.
        View layout = null;
        try {
            layout = inflateAndInject(inflater, container, R.layout.product_purchase);


            nameTextView = (TextView) layout.findViewById(R.id.name);

            ((TextView) layout.findViewById(R.id.mandatory_fields)).setText(String.format("* %s", getString(R.string.mandatory_fields)));

            final Spinner amountSpinner = (Spinner) layout.findViewById(R.id.amountSpinner);
            amountSpinner.setAdapter(amountSpinnerAdapter);

            dateTimeContainer = layout.findViewById(R.id.dateTimeContainer);
            ((TextView) layout.findViewById(R.id.dateHeaderTextView)).setText(String.format("%s *", getString(R.string.date)));
            dateEditText = (EditText) layout.findViewById(R.id.dateEditText);
            // DatePickerDialog counts months from 0 and Joda from 1. Opening in March passes 3 - 1
            // = 2, and picking March returns 2, which is stored as 3.
            dateEditText.setOnClickListener(view -> {
                final LocalDate now = LocalDate.now();
                final DatePickerDialog pickerDialog = new DatePickerDialog(getActivity(), (datePicker, year, month, day) -> {
                    // Starts from today's date and overrides year, month and day. The result feeds
                    // the mandatory check and the order's Date field.
                    selectedDate = new LocalDate()
                            .withYear(year)
                            .withMonthOfYear(month + 1) // +1 because first month will be zero otherwise
                            .withDayOfMonth(day);
                    dateEditText.setText(selectedDate.toString("dd.MM.yyyy"));
                }, now.getYear(), now.getMonthOfYear() - 1, now.getDayOfMonth()); // -1 because first month will be 1 otherwise
                pickerDialog.show();
            });
            dateTextView = (TextView) layout.findViewById(R.id.dateTextView);

            timeContainer = layout.findViewById(R.id.timeContainer);
            ((TextView) layout.findViewById(R.id.timeHeaderTextView)).setText(String.format("%s *", getString(R.string.time)));
            timeSpinner = (Spinner) layout.findViewById(R.id.timeSpinner);
            // Builds 24 × 4 = 96 quarter-hour entries, each pairing a label with a LocalTime. For
            // example, hour 9 and minute 30 give the label "09:30" followed by the localized
            // o'clock word, with LocalTime 09:30.
            final List<Pair<String, LocalTime>> times = new ArrayList<>();
            for (int hour = 0; hour < 24; hour++) {
                final List<Integer> minutes = Stream.of(0, 15, 30, 45).toList();
                for (int mI = 0; mI < minutes.size(); mI++) {
                    final int minute = minutes.get(mI);
                    times.add(
                            Pair.create(
                                    String.format(
                                            "%02d:%02d %s",
                                            hour,
                                            minute,
                                            getString(R.string.oclock)
                                    ),
                                    new LocalTime(hour, minute))
                    );
                }
            }
            final AppContext appContext = (AppContext) getActivity().getApplicationContext();
            final Context baseContext = getActivity().getBaseContext();
            timeSpinner.setAdapter(new BetterListAdapter<Pair<String, LocalTime>>(times) {
                @Override
                public View getView(final int position, View convertView, final ViewGroup parent) {
                    if (convertView == null) {
                        convertView = LayoutInflater.from(baseContext).inflate(android.R.layout.simple_spinner_item, parent, false);
                        final ViewHolder holder = new ViewHolder();
                        holder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
                        holder.text1.setTextColor(Color.WHITE);
                        convertView.setTag(holder);
                    }
                    final Pair<String, LocalTime> item = getItem(position);
                    final ViewHolder holder = (ViewHolder) convertView.getTag();
                    holder.text1.setText(item.first);
                    return convertView;
                }

                @Override
                public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
                    if (convertView == null) {
                        convertView = LayoutInflater.from(baseContext).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
                        final ViewHolder holder = new ViewHolder();
                        holder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
                        holder.text1.setTextColor(Color.BLACK);
                        convertView.setTag(holder);
                    }
                    final Pair<String, LocalTime> item = getItem(position);
                    final ViewHolder holder = (ViewHolder) convertView.getTag();
                    holder.text1.setText(item.first);
                    return convertView;
                }

                class ViewHolder {
                    TextView text1;
                }
            });
            // Copies the chosen entry's LocalTime into selectedTime, which the purchase handler
            // reads. Losing the selection resets it to null.
            timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    final Pair<String, LocalTime> item = (Pair<String, LocalTime>) timeSpinner.getAdapter().getItem(position);
                    selectedTime = item.second;
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    selectedTime = null;
                }
            });

            ((TextView) layout.findViewById(R.id.confirmationViaHeaderTextView)).setText(String.format("%s *", getString(R.string.confirmation_via)));
            View confirmationViaPlaceholder = layout.findViewById(R.id.confirmationViaPlaceholder);
            View confirmationViaEmailContainer = layout.findViewById(R.id.confirmationViaEmailContainer);
            View confirmationViaPhoneContainer = layout.findViewById(R.id.confirmationViaPhoneContainer);
            Spinner confirmationViaSpinner = (Spinner) layout.findViewById(R.id.confirmationViaSpinner);
            confirmationViaSpinner.setAdapter(confirmationTypeAdapter);
            confirmationViaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                    // Branches on the list position rather than on a confirmation type id.
                    // Position 1 shows the email field, 2 the phone field, and 0 or any other
                    // position the placeholder. This relies on the order of the rows delivered by
                    // the loader.
                    switch (position) {
                        case 0:
                        default:
                            confirmationViaPlaceholder.setVisibility(View.VISIBLE);
                            confirmationViaEmailContainer.setVisibility(View.GONE);
                            confirmationViaPhoneContainer.setVisibility(View.GONE);
                            break;
                        case 1:
                            confirmationViaPlaceholder.setVisibility(View.GONE);
                            confirmationViaEmailContainer.setVisibility(View.VISIBLE);
                            confirmationViaPhoneContainer.setVisibility(View.GONE);
                            break;
                        case 2:
                            confirmationViaPlaceholder.setVisibility(View.GONE);
                            confirmationViaEmailContainer.setVisibility(View.GONE);
                            confirmationViaPhoneContainer.setVisibility(View.VISIBLE);
                            break;
                    }
                }

                @Override
                public void onNothingSelected(final AdapterView<?> adapterView) {
                    confirmationViaPlaceholder.setVisibility(View.VISIBLE);
                    confirmationViaEmailContainer.setVisibility(View.GONE);
                    confirmationViaPhoneContainer.setVisibility(View.GONE);
                }
            });
            final EditText emailEditText = (EditText) layout.findViewById(R.id.confirmationViaEmailEditText);
            final EditText phoneEditText = (EditText) layout.findViewById(R.id.confirmationViaPhoneEditText);
            final EditText commentEditText = (EditText) layout.findViewById(R.id.commentEditText);

            priceContainer = layout.findViewById(R.id.priceContainer);
            priceTextView = (TextView) layout.findViewById(R.id.price);

            purchaseButton = (Button) layout.findViewById(R.id.purchaseButton);
            // mutate() gives this button its own copy of the drawable, so recolouring it to the
            // accent colour does not change other views that use the same resource.
            GradientDrawable bgShape = (GradientDrawable)getResources().getDrawable(R.drawable.button).mutate();
            bgShape.setColor(PrefUtils.getAccentColor());
            purchaseButton.setBackground(bgShape);

            purchaseButton.setOnClickListener(view -> {
                // Both values are set asynchronously by the list listeners, and an amount of 0
                // leaves no amount to select. Until then, a press only shows a generic error.
                if (product != null && productType != null && amountSpinner.getSelectedItem() != null) {
                    // Collects the display names of all missing required fields, so the user sees
                    // every one at once. Date and time are required only when the product type
                    // asks for them. A confirmation type is always required.
                    final List<String> mandatoryFieldsMissing = new ArrayList<>();
                    if (productType.selectDate && selectedDate == null) {
                        mandatoryFieldsMissing.add(getString(R.string.date));
                    }
                    if (productType.selectTime && selectedTime == null) {
                        mandatoryFieldsMissing.add(getString(R.string.time));
                    }
                    if (confirmationViaSpinner.getSelectedItem() == null) {
                        mandatoryFieldsMissing.add(getString(R.string.confirmation_via));
                    }
                    if (mandatoryFieldsMissing.isEmpty()) {
                        // The request body has the shape {ConfirmationTypeId, ConfirmationEmail,
                        // ConfirmationPhone, Comment, Positions: [{ProductUuid, Amount, Date?}]}.
                        // Email and phone are sent as typed, possibly empty, even when their
                        // fields are hidden. Amount is sent as a string.
                        final JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("ConfirmationTypeId", ((ConfirmationType) confirmationViaSpinner.getSelectedItem()).getId());
                        jsonObject.addProperty("ConfirmationEmail", emailEditText.getText().toString());
                        jsonObject.addProperty("ConfirmationPhone", phoneEditText.getText().toString());
                        jsonObject.addProperty("Comment", commentEditText.getText().toString());
                        final JsonArray jsonArray = new JsonArray();
                        final JsonObject positionJsonObj = new JsonObject();
                        positionJsonObj.addProperty("ProductUuid", product.uuid);
                        positionJsonObj.addProperty("Amount", amountSpinner.getSelectedItem().toString());
                        // Date is added whenever a date is set. A type that selects only a date
                        // sends it at midnight.
                        if (selectedDate != null) {
                            final LocalTime time = productType.selectTime ? selectedTime : LocalTime.MIDNIGHT;
                            // Builds the time from hour and minute only, so seconds and
                            // milliseconds are zero. The ISO string ends like "T14:30:00.000", and
                            // removing ".000" leaves "T14:30:00".
                            final String date = new LocalDateTime(
                                    selectedDate.getYear(),
                                    selectedDate.getMonthOfYear(),
                                    selectedDate.getDayOfMonth(),
                                    time.getHourOfDay(),
                                    time.getMinuteOfHour()
                            ).toString();

                                positionJsonObj.addProperty("Date", date.replace(".000", ""));
                        }
                        jsonArray.add(positionJsonObj);
                        jsonObject.add("Positions", jsonArray);
                        // Blocks repeated presses while the request runs. The error callback and
                        // the success handler both re-enable the button on the main thread.
                        purchaseButton.setClickable(false);
                        // The error callback shows a no-wifi message. firstElement uses only the
                        // first response, whose string form is passed to the thank-you fragment
                        // together with the request JSON.
                        ApiHelper.createGuestOrders(jsonObject.toString(), throwable -> new Handler(Looper.getMainLooper()).post(() -> {
                            purchaseButton.setClickable(true);
                            Toast.makeText(getActivity(), R.string.error_no_wifi, Toast.LENGTH_LONG).show();
                        }))
                                .firstElement()
                                .doOnSuccess(s -> new Handler(Looper.getMainLooper()).post(() -> {
                                    purchaseButton.setClickable(true);
                                    ((NativeActivity) getActivity()).switchFragment(
                                            PurchaseProductThankYouFragment.newInstance(
                                                    product, jsonObject.toString(), s.toString(),
                                                    contentItemId, messageId
                                            )
                                    );
                                }))
                                .subscribe();
                    } else {
                        // Joins one message per missing field with newlines. For example, a
                        // missing date and a missing time give two lines in one toast.
                        String message = Stream.of(mandatoryFieldsMissing).map(s -> getString(R.string.field_x_is_required, s)).collect(Collectors.joining("\n"));
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Shown while the product, its type or an amount is still missing, as the
                    // comment above the check describes.
                    Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                }
            });

            final Button cancelButton = (Button) layout.findViewById(R.id.cancelButton);
            // Cancel behaves exactly like the back key.
            cancelButton.setOnClickListener(view -> getActivity().onBackPressed());

            // Registered here but removed in onDestroy. A view recreated within the same fragment
            // therefore adds the listeners again without removing the earlier ones.
            appContext.getProducts().addListener(productListener);
            appContext.getProductTypes().addListener(productTypeListener);

            // restartLoader discards any previous confirmation-type load and queries again.
            // Results arrive in onLoadFinished.
            getLoaderManager().restartLoader(LOADER_ID_CONFIRMATION_TYPE, null, this);
        } catch (Exception e) {
            Log.e(TAG, "onCreateView()", e);
        }

        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the same listener objects that were added in onCreateView, which works because
        // both are final fields.
        final AppContext appContext = (AppContext) getActivity().getApplicationContext();
        appContext.getProducts().removeListener(productListener);
        appContext.getProductTypes().removeListener(productTypeListener);
    }

    /**
     * Both stay null until the user picks a value. The purchase handler treats null as "not
     * provided".
     */
    private LocalDate selectedDate = null;
    private LocalTime selectedTime = null;

    /**
     * Called after each list change, so whichever list reports second fills the form. Until both
     * records are found the method does nothing. The amount choices run from 1 up to
     * product.amount, or up to 20 when the amount is unset. For example, amount 3 gives [1, 2, 3],
     * while amount 0 gives an empty list and so no selectable amount.
     */
    private void fillViews() {
        if (product != null && productType != null) {
            nameTextView.setText(product.name);

            final List<Integer> amounts = IntStream.rangeClosed(1, product.amount != null ? product.amount : 20)
                    .mapToObj(integer -> integer)
                    .toList();
            amountSpinnerAdapter.swapList(amounts);

            // The date/time section appears if the user must pick a date or time, or if the
            // product carries a fixed date to display.
            dateTimeContainer.setVisibility(productType.selectDate || productType.selectTime || product.date != null ? View.VISIBLE : View.GONE);
            if (productType.selectDate) {
                dateEditText.setVisibility(View.VISIBLE);
                dateTextView.setVisibility(View.GONE);
            } else {
                dateEditText.setVisibility(View.GONE);
                // When the type does not ask for a date, the product's own date is shown read-only
                // in dd.MM.yyyy format.
                if (product.date != null) {
                    dateTextView.setText(product.date.toString("dd.MM.yyyy"));
                }
            }
            timeContainer.setVisibility(productType.selectTime ? View.VISIBLE : View.GONE);

            if (product.grossPrice != null) {
                priceContainer.setVisibility(View.VISIBLE);
                // Always prints two decimals, and the decimal separator follows the default
                // locale. For example, 12.5 becomes "12.50 EUR" or "12,50 EUR".
                final DecimalFormat formatter = new DecimalFormat("#.00");
                priceTextView.setText(String.format("%s EUR", formatter.format(product.grossPrice)));
            } else {
                // INVISIBLE rather than GONE keeps the price area's space in the layout.
                priceContainer.setVisibility(View.INVISIBLE);
            }

            // Only overrides the button label when the type defines one. Otherwise the label from
            // the layout stays.
            if (productType.purchaseCaption != null) {
                purchaseButton.setText(productType.purchaseCaption);
            }

        }
    }

    /**
     * Re-resolves the product on every list change and sets it to null if the id is no longer
     * present. The field is assigned on the calling thread, and the view update is posted to the
     * main looper so it always runs on the UI thread.
     */
    private final CursorSyncedList.ContentChangedListener<Product> productListener = new CursorSyncedList.ContentChangedListener<Product>() {
        @Override
        public void contentChanged(final CursorSyncedList<Product> list) {
            product = Stream.of(list)
                    .filter(product -> Objects.equals(product.getId(), productId))
                    .findFirst()
                    .orElse(null);
            new Handler(Looper.getMainLooper()).post(() -> {
                fillViews();
            });
        }
    };

    private final CursorSyncedList.ContentChangedListener<ProductType> productTypeListener = new CursorSyncedList.ContentChangedListener<ProductType>() {
        @Override
        public void contentChanged(final CursorSyncedList<ProductType> list) {
            // Same pattern as productListener, matching on the productTypeId resolved in onCreate.
            productType = Stream.of(list)
                    .filter(productType -> Objects.equals(productType.getId(), productTypeId))
                    .findFirst()
                    .orElse(null);
            new Handler(Looper.getMainLooper()).post(() -> {
                fillViews();
            });
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_ID_CONFIRMATION_TYPE:
                return new CursorLoader(getActivity(),
                        CacheDataProvider.URI_CONFIRMATONTYPE,
                        MicroOrmProvider.get().getProjection(ConfirmationType.class),
                        null, null, null
                );
            default:
                return null;
        }
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_ID_CONFIRMATION_TYPE:
                // Converts the cursor to ConfirmationType objects and swaps them into the adapter.
                // The order of this list sets the spinner positions that the confirmation-via
                // switch relies on.
                final List<ConfirmationType> confirmationTypes = MicroOrmProvider.get().listFromCursor(data, ConfirmationType.class);
                confirmationTypeAdapter.swapList(confirmationTypes);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case LOADER_ID_CONFIRMATION_TYPE:
                // Clears the spinner choices when the loader's data is released.
                confirmationTypeAdapter.swapList(Collections.emptyList());
                break;
        }
    }
}
