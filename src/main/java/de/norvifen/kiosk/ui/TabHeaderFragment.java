/*
 * Builds and runs the kiosk's top header bar: the site title, the date, the battery level, sync
 * and network-failure indicators, a message indicator, and two drop-down popups (one for language,
 * one for the service menu). onCreate starts the message cursor loader and builds both popup
 * adapters and windows. onCreateView binds the header views, wires their clicks and subscribes the
 * language popup to the app's language list. While the fragment is resumed, broadcast receivers
 * refresh the date, battery text and indicators, and the fragment acts as KioskUtil's touch
 * listener so that intercepted touches are passed to header controls by horizontal position. The
 * last sync action lives in a static field so that a recreated view can restore the sync
 * indicator.
 */
package de.norvifen.kiosk.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Objects;
import com.annimon.stream.Stream;
import com.facebook.drawee.view.SimpleDraweeView;

import de.norvifen.kiosk.FontManager;
import de.norvifen.kiosk.NativeActivity;
import de.norvifen.kiosk.R;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.app.BatteryInfo;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.provider.CacheDataProvider;
import de.norvifen.kiosk.sync.Language;
import de.norvifen.kiosk.ui.common.BetterListAdapter;
import de.norvifen.kiosk.ui.common.CursorSyncedList;
import de.norvifen.kiosk.util.ChargingUtil;
import de.norvifen.kiosk.util.KioskUtil;
import de.norvifen.kiosk.util.LocaleHelper;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TabHeaderFragment extends CoreFragment implements
	KioskUtil.InterceptTouchListener, LoaderManager.LoaderCallbacks<Cursor>
{
	private static final String TAG = LogUtils.makeLogTag(TabHeaderFragment.class);

	/**
	 * Shared id that links the restartLoader call, onCreateLoader and onLoadFinished; they must
	 * all use the same value.
	 */
	private static final int LOADER_ID_MESSAGE = 1;

	private LinearLayout languageView, burgerMenu;
	private TextView messagesTextView;
	private TextView power, powerIcon, date;
	private View networkfailContainer;
	private View dataSyncContainer;
	private View messagesContainer;

	private ImageView languageImage;

	private PopupWindow languagePopup, burgerMenuPopup;

	private BaseAdapter burgerMenuAdapter;
	private List<Pair<String, Runnable>> burgerMenuItems;
	private BetterListAdapter<Language> languageAdapter;

	/**
	 * Static, so it outlives each fragment instance. It is written only by
	 * connectionBroadcastReceiver and read in onCreateView to restore the sync indicator.
	 */
	private static String lastDataSyncAction = null;

	/**
	 * Uses the default locale, because no locale is passed, to produce the full weekday name, a
	 * two-digit day and month, and a four-digit year. It is called from onResume and on every
	 * time-tick broadcast, so it needs the date view bound in onCreateView.
	 */
	public void setDate()
	{
		long timestampClient = System.currentTimeMillis();
		SimpleDateFormat dateformat_long = new SimpleDateFormat("EEEE, dd.MM.yyyy");
		String datetime_long = dateformat_long.format(timestampClient);
		date.setText(datetime_long);
	}	
	
	/**
	 * When getBatteryStatus returns null, both views keep their previous text. Otherwise the level
	 * is rounded with no decimals and a percent sign, so a level of 87.6 becomes "88%". The icon
	 * glyph is picked by the charging state.
	 */
	private void setPower()
	{
		BatteryInfo battery = ChargingUtil.getBatteryStatus(getActivity());
		if (battery != null)
		{
			powerIcon.setText(ChargingUtil.isCharging(getActivity()) ? "\ue1a3" : "\ue1a4");
			power.setText(String.format("%1$.0f%%", battery.getBatteryLevel()));
		}
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// restartLoader throws away any existing loader with this id and starts a fresh one. Its
		// cursor arrives in onLoadFinished.
		getLoaderManager().restartLoader(LOADER_ID_MESSAGE, null, this);

		// Captured once and used by both adapters to inflate their rows.
		final Context baseContext = getActivity().getBaseContext();

		// The list order sets the popup order, and the click listener uses the clicked position to
		// index straight into this list. Arrays.asList gives a fixed-size list.
		burgerMenuItems = Arrays.asList(
			Pair.create(getString(R.string.service_mode), (Runnable) () -> {
				NativeActivity activity = (NativeActivity) getActivity();

				// Opens the service sign-in page and asks for its sub-items to be cleared.
				ContentNoneNativeFragment fragment = ContentNoneNativeFragment.newInstance("Service/SignIn");
				fragment.setClearSubItems(true);
				activity.switchFragment(fragment);
			}),
			Pair.create(getString(R.string.guest_reset), (Runnable) () -> {
				NativeActivity activity = (NativeActivity) getActivity();
				activity.resetGuest();
			})
		);

		burgerMenuAdapter = new BaseAdapter()
		{
			@Override
			public int getCount()
			{
				return burgerMenuItems.size();
			}

			@Override
			public Pair<String, Runnable> getItem(int i)
			{
				return burgerMenuItems.get(i);
			}

			@Override
			public long getItemId(int position)
			{
				// Ids come from the hash of the label/action pair, not from the row position.
				return Objects.hash(getItem(position));
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Inflates a row only when no view can be recycled, and keeps the looked-up
				// TextView in the tag so later binds skip findViewById.
				if (convertView == null)
				{
					convertView = LayoutInflater.from(baseContext).inflate(R.layout.hamburger_item, parent, false);
					ViewHolder viewHolder = new ViewHolder();

					viewHolder.name = (TextView) convertView.findViewById(R.id.name);

					convertView.setTag(viewHolder);
				}

				Pair<String, Runnable> item = getItem(position);
				ViewHolder viewHolder = (ViewHolder) convertView.getTag();

				// A null item shows an empty label instead of throwing.
				viewHolder.name.setText(item != null ? item.first : "");

				return convertView;
			}

			class ViewHolder
			{
				TextView name;
			}
		};

		// Starts with no items. The list is filled only when languageListener passes a filtered
		// list to swapList.
		languageAdapter = new BetterListAdapter<Language>()
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				if (convertView == null)
				{
					convertView = LayoutInflater.from(baseContext).inflate(R.layout.language_item, parent, false);
					ViewHolder viewHolder = new ViewHolder();

					viewHolder.name = (TextView) convertView.findViewById(R.id.name);
					viewHolder.image = (SimpleDraweeView) convertView.findViewById(R.id.image);

					convertView.setTag(viewHolder);
				}

				Language item = getItem(position);
				ViewHolder viewHolder = (ViewHolder) convertView.getTag();

				viewHolder.name.setText(item.name);

				if (item.code != null)
				{
					if (!Objects.equals(viewHolder.image.getTag(), item.code))
					{
						viewHolder.image.setImageURI(String.format("asset:///images/language/small/%1$s.png", item.code));
						viewHolder.image.setTag(item.code);
					}
				} else
				{
					// With no code, both the image and the tag are cleared, so a later bind with a
					// real code does not match the tag and loads its flag again.
					viewHolder.image.setImageResource(android.R.color.transparent);
					viewHolder.image.setTag(null);
				}

				return convertView;
			}

			class ViewHolder
			{
				TextView name;
				SimpleDraweeView image;
			}
		};

		// These run after both adapters are assigned, because each builder hands its adapter to a
		// new ListView right away; building the popups earlier would attach null adapters.
		languagePopup = getLanguagePopupWindow();
		burgerMenuPopup = getBurgerMenuPopupWindow();
	}

	/**
	 * The popup is focusable so it takes focus while open, and its width is a fixed 250 pixels. A
	 * click closes the popup first and then asks the activity to switch to the chosen language.
	 */
	private PopupWindow getLanguagePopupWindow()
	{
		PopupWindow popupWindow = new PopupWindow(getActivity());
		ListView listView = new ListView(getActivity());

		listView.setAdapter(languageAdapter);
		listView.setOnItemClickListener((parent, view, position, id) -> {
			languagePopup.dismiss();

			Language language = languageAdapter.getItem(position);

			NativeActivity activity = (NativeActivity) getActivity();
			activity.switchLanguage(language);
		});

		popupWindow.setFocusable(true);
		popupWindow.setWidth(250);
		popupWindow.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(listView);
		return popupWindow;
	}

	private PopupWindow getBurgerMenuPopupWindow()
	{
		PopupWindow popupWindow = new PopupWindow(getActivity());
		ListView listView = new ListView(getActivity());

		listView.setAdapter(burgerMenuAdapter);
		listView.setOnItemClickListener((parent, view, position, id) -> {
			burgerMenuPopup.dismiss();
			// The click position indexes burgerMenuItems directly, which matches the adapter
			// because getItem reads the same list.
			burgerMenuItems.get(position).second.run();
		});

		popupWindow.setFocusable(true);
		popupWindow.setWidth(300);
		popupWindow.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(listView);
		return popupWindow;
	}

	/**
	 * Only the x coordinate is checked. Four areas are tested in order: title, messages (only when
	 * visible), language and menu. The first whose span strictly contains x receives the event.
	 * For a title at x=100 with width 200, a touch at 150 goes to the title, while a touch at 100
	 * or 300 falls through to the next area.
	 */
	@Override
	public void onInterceptedTouchEvent(MotionEvent event)
	{
		float x = event.getX();

		View rootView = getView();
		if (rootView != null)
		{
			TextView headerTitle = (TextView) rootView.findViewById(R.id.header_title);

			int[] locationOnScreen = new int[2];
			headerTitle.getLocationOnScreen(locationOnScreen);

			if (locationOnScreen[0] < x &&
				locationOnScreen[0] + headerTitle.getWidth() > x)
			{
				headerTitle.dispatchTouchEvent(event);
				return;
			}

			messagesContainer.getLocationOnScreen(locationOnScreen);

			if (messagesContainer.getVisibility() == View.VISIBLE &&
				locationOnScreen[0] < x &&
				locationOnScreen[0] + messagesContainer.getWidth() > x)
			{
				messagesContainer.dispatchTouchEvent(event);
				return;
			}

			LinearLayout languageItemContainer = (LinearLayout) rootView.findViewById(R.id.languageItemContainer);
			languageItemContainer.getLocationOnScreen(locationOnScreen);

			if (locationOnScreen[0] < x &&
				locationOnScreen[0] + languageItemContainer.getWidth() > x)
			{
				// languageView is the same view as languageItemContainer (both are bound from one
				// id in onCreateView), so the event reaches its click listener.
				languageView.dispatchTouchEvent(event);
				return;
			}

			LinearLayout hamburgerMenuContainer = (LinearLayout) rootView.findViewById(R.id.hamburgerMenuContainer);
			hamburgerMenuContainer.getLocationOnScreen(locationOnScreen);

			if (locationOnScreen[0] < x &&
				locationOnScreen[0] + hamburgerMenuContainer.getWidth() > x)
			{
				burgerMenu.dispatchTouchEvent(event);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		RelativeLayout root = (RelativeLayout) inflateAndInject(inflater, container, R.layout.tab_header);

		TextView headerTitle = (TextView) root.findViewById(R.id.header_title);
		String siteName = PrefUtils.getSiteName();
		String roomName = PrefUtils.getRoomName();
		// The room suffix is added only when a room name exists and the preference allows it. For
		// example, site "Lobby" and room "12" become "Lobby - <room string> 12".
		if (roomName != null && PrefUtils.getShowRoomName())
			siteName = siteName + " - " + getString(R.string.room) + " " + roomName;

		headerTitle.setText(siteName);
		// Tapping the title always returns to the start page.
		headerTitle.setOnClickListener(v -> {
			NativeActivity activity = (NativeActivity) getActivity();
			activity.switchFragment(activity.createStartPageFragment());
		});

		TextClock clock = (TextClock) root.findViewById(R.id.clock);

		TextView dataSyncTextView = (TextView) root.findViewById(R.id.dataSyncTextView);
		// The sync, network-fail, message and menu indicators show glyphs from icon fonts,
		// selected by the code points set on each view.
		dataSyncTextView.setTypeface(FontManager.getTypeface(getActivity(), "fonts/fontawesome-webfont.ttf"));
		dataSyncTextView.setText("\uf021");

		dataSyncContainer = root.findViewById(R.id.dataSyncContainer);
		// Restores the indicator from the static sync state, so a view created during a sync still
		// shows it.
		dataSyncContainer.setVisibility("de.betterspace.sync.STARTED".equals(lastDataSyncAction) ? View.VISIBLE : View.GONE);
		dataSyncContainer.setOnClickListener(v ->
			Toast.makeText(getActivity(), R.string.sync_in_progress, Toast.LENGTH_LONG).show());

		TextView networkfailTextView = (TextView) root.findViewById(R.id.networkfailTextView);
		networkfailTextView.setTypeface(FontManager.getTypeface(getActivity(), "fonts/fontawesome-webfont.ttf"));
		networkfailTextView.setText("\uf12a");

		// Fades from opaque to invisible over 1000 ms, then reverses, without end, so one full
		// blink lasts 2000 ms.
		Animation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(1000);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setRepeatMode(Animation.REVERSE);
		networkfailTextView.startAnimation(anim);
		networkfailContainer = root.findViewById(R.id.networkfailContainer);

		networkfailContainer.setOnClickListener(v -> {
			// The indicator appears when either flag is false. The toast names the Wi-Fi cause
			// first and reports missing internet only when Wi-Fi is up.
			String errorMessage = (!isWifiConnected) ?
				getString(R.string.error_no_wifi) : getString(R.string.error_no_internet);

			Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
		});

		messagesContainer = root.findViewById(R.id.messagesContainer);
		messagesContainer.setOnClickListener(v -> {
			NativeActivity activity = (NativeActivity) getActivity();
			// Opens the message list with a null argument.
			activity.switchFragment(MessageFragment.newInstance(null));
		});

		messagesTextView = (TextView) root.findViewById(R.id.messagesTextView);
		messagesTextView.setTypeface(FontManager.getTypeface(getActivity(), "fonts/fontawesome-webfont.ttf"));
		messagesTextView.setText("\uf003");

		powerIcon = (TextView) root.findViewById(R.id.powerIcon);
		powerIcon.setTypeface(FontManager.getTypeface(getActivity(), "fonts/MaterialIcons-Regular.ttf"));
		power = (TextView) root.findViewById(R.id.power);
		date = (TextView) root.findViewById(R.id.date);

		final View dateRelativeLayout = root.findViewById(R.id.dateContainer);
		dateRelativeLayout.setOnTouchListener(new View.OnTouchListener()
		{
			// Hold time in milliseconds before the PIN dialog opens.
			private int longClickDuration = 2500;
			private Timer timer = null;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						// A press held for 2500 ms on the date opens the PIN dialog. Moving
						// outside the view, lifting the finger or a cancelled gesture cancels
						// the timer first.
						timer = new Timer();
						timer.schedule(new TimerTask()
						{
							@Override
							public void run()
							{
								// TimerTask runs on the Timer's own background thread, so the
								// activity call has to be posted to the main looper.
								new Handler(Looper.getMainLooper()).post(() -> {
									// runs on UI thread
									NativeActivity activity = (NativeActivity) getActivity();
									activity.openPinDialog();
								});
							}
						}, longClickDuration);
					}
					break;

					case MotionEvent.ACTION_MOVE:
						// The Rect uses the view's bounds in its parent, but event coordinates are
						// relative to the view, so they are offset by left and top. For a view
						// spanning 10–110 horizontally, a move to x=120 tests 130, which is
						// outside, so the timer is cancelled.
						Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

						if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
						{
							// User moved outside bounds
							if (timer != null)
							{
								timer.cancel(); timer = null;
							}
						}
						break;

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						if (timer != null)
						{
							timer.cancel(); timer = null;
						}
						break;
				}

				// Consuming every event keeps the MOVE, UP and CANCEL events of the same gesture
				// flowing here, so the timer is always cancelled or fires.
				return true;
			}
		});

		languageView = (LinearLayout) root.findViewById(R.id.languageItemContainer);
		languageView.setOnClickListener(v -> {
			// Each of the two triggers dismisses the other popup, so one click never leaves both
			// open.
			languagePopup.showAsDropDown(v, 0, 0);
			burgerMenuPopup.dismiss();
		});

		languageImage = (ImageView) root.findViewById(R.id.languageImage);

		burgerMenu = (LinearLayout) root.findViewById(R.id.hamburgerMenuContainer);
		burgerMenu.setOnClickListener(v -> {
			languagePopup.dismiss();
			burgerMenuPopup.showAsDropDown(v, 0, 0);
		});

		TextView hamburgerMenu = (TextView) root.findViewById(R.id.hamburgerMenu);
		hamburgerMenu.setTypeface(FontManager.getTypeface(getActivity(), "fonts/fontawesome-webfont.ttf"));
		hamburgerMenu.setText("\uf0c9");

		// The current-language flag is set once per view creation.
		setLanguageImage();

		((AppContext) getActivity().getApplicationContext()).getLanguages().addListener(languageListener);

		return root;
	}

	@Override
	public void onDestroyView()
	{
		// Paired with the addListener call in onCreateView, so a destroyed view's adapter is no
		// longer updated.
		super.onDestroyView();

		((AppContext) getActivity().getApplicationContext()).getLanguages().removeListener(languageListener);
	}

	/**
	 * Each time the language list changes, the language whose id matches the stored preference is
	 * removed, so the popup lists only the other languages.
	 */
	private final CursorSyncedList.ContentChangedListener<Language> languageListener = new CursorSyncedList.ContentChangedListener<Language>() {
		@Override
		public void contentChanged(CursorSyncedList<Language> list) {
			List<Language> filteredList = Stream.of(list)
					.filter(language -> !Objects.equals(language.getId(), PrefUtils.getLanguageId()))
					.toList();

			languageAdapter.swapList(filteredList);
		}
	};

	/**
	 * Loads the flag asset named after the current locale's language. A missing file or failed
	 * decode is swallowed and leaves bitmap null, so the image already shown stays. The stream is
	 * closed by try-with-resources.
	 */
	public void setLanguageImage()
	{
		String locale = LocaleHelper.getLanguage(getActivity());

		Bitmap bitmap = null;
		AssetManager assetManager = getActivity().getAssets();

		try
		{
			String fileName = String.format("images/language/small/%1$s.png", locale);
			try (InputStream istr = assetManager.open(fileName))
			{
				bitmap = BitmapFactory.decodeStream(istr);
			}
		} catch (Exception e)
		{
		}

		if (bitmap != null)
			languageImage.setImageBitmap(bitmap);

		Log.v(TAG, "setLanguageImage " + locale);
	}

	@Override
	public void onResume()
	{
		// Refreshed right away because time ticks arrive only once a minute.
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering for it also delivers the
		// current state promptly.
		setDate();
		setPower();
		Activity activity = getActivity();
		{
			activity.registerReceiver(timeBroadcastReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

			IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
			filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			activity.registerReceiver(powerBroadcastReceiver, filter);

			IntentFilter connectionFilter = new IntentFilter();
			connectionFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			connectionFilter.addAction("de.betterspace.service.internet.CONNECTION_CHANGED");
			connectionFilter.addAction("de.betterspace.sync.STARTED");
			connectionFilter.addAction("de.betterspace.sync.DONE");
			connectionFilter.addAction("de.betterspace.sync.ERROR");
			getActivity().registerReceiver(connectionBroadcastReceiver, connectionFilter);

			// The static hook is set only between onResume and onPause, so only a resumed header
			// receives intercepted touches.
			KioskUtil.touchListener = this;
		}

		super.onResume();
	}

	@Override
	public void onPause()
	{
		Log.v(TAG, "onPause");

		Activity activity = getActivity();
		{
			// Each receiver registered in onResume is unregistered here; a receiver left
			// registered would keep calling into this fragment.
			activity.unregisterReceiver(timeBroadcastReceiver);
			activity.unregisterReceiver(powerBroadcastReceiver);
			activity.unregisterReceiver(connectionBroadcastReceiver);

			KioskUtil.touchListener = null;
		}

		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		Log.v(TAG, "onDestroy");
		super.onDestroy();

		// The popups are created in onCreate, so they are dismissed at the matching end of the
		// lifecycle; if either were still showing, it would stay on screen.
		if (burgerMenuPopup != null)
			burgerMenuPopup.dismiss();

		if (languagePopup != null)
			languagePopup.dismiss();
	}

	private BroadcastReceiver timeBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			setDate();
		}
	};

	private BroadcastReceiver powerBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			setPower();
		}
	};

	/**
	 * Both flags start true, so the first broadcast hides the failure indicator unless that
	 * broadcast itself reports a loss. They are per instance and reset when the fragment is
	 * recreated.
	 */
	private boolean isWifiConnected = true;
	private boolean isInternetAvailable = true;

	private BroadcastReceiver connectionBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Whatever the action, including sync actions, the failure indicator is recomputed
			// from both flags at the end.
			switch (intent.getAction())
			{
				case WifiManager.NETWORK_STATE_CHANGED_ACTION:
					NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

					// States other than CONNECTED and DISCONNECTED, such as CONNECTING, keep the
					// previous Wi-Fi flag.
					switch (networkInfo.getState()) 
					{
						case CONNECTED:
							isWifiConnected = true;
							break;

						case DISCONNECTED:
							isWifiConnected = false;
							break;

						default:
							break;
					}

					break;

				case "de.betterspace.service.internet.CONNECTION_CHANGED":
					// A missing extra counts as no internet, because the default is false.
					isInternetAvailable = intent.getBooleanExtra("internetConnectionStatus", false);
					break;

				case "de.betterspace.sync.STARTED":
					dataSyncContainer.setVisibility(View.VISIBLE);
					lastDataSyncAction = intent.getAction();
					break;

				case "de.betterspace.sync.DONE":
				case "de.betterspace.sync.ERROR":
					dataSyncContainer.setVisibility(View.GONE);
					lastDataSyncAction = intent.getAction();
					break;
			}


			// For example, with Wi-Fi connected but no internet, the indicator is shown.
			if (isWifiConnected && isInternetAvailable)
				networkfailContainer.setVisibility(View.GONE);
			else
				networkfailContainer.setVisibility(View.VISIBLE);
		}
	};

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		switch (id)
		{
			case LOADER_ID_MESSAGE:
				// Queries only the read column of every cached message, with no selection or sort
				// order.
				return new CursorLoader(getActivity(), CacheDataProvider.URI_MESSAGE,
					new String[]{"read"}, null, null, null);
		}

		// An unknown id yields no loader.
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		boolean hasUnreadMessages = false;

		switch (loader.getId())
		{
			case LOADER_ID_MESSAGE:
				// The container is hidden when there are no messages at all. An empty cursor
				// leaves the text color and any animation unchanged.
				messagesContainer.setVisibility(data.getCount() > 0 ? View.VISIBLE : View.GONE);

				if (data.getCount() > 0)
				{
					// A cursor delivered again keeps its position from the earlier scan.
					data.moveToPosition(-1);
					while (data.moveToNext())
					{
						// A nonzero read value means the message is read. The scan stops at the
						// first unread row.
						boolean read = data.getInt(data.getColumnIndex("read")) != 0;

						if (!read)
						{
							hasUnreadMessages = true;
							break;
						}
					}

					if (!hasUnreadMessages)
					{
						// stop unread message effect

						messagesTextView.setTextColor(Color.WHITE);
						messagesTextView.setAnimation(null);

						// This break leaves the switch, which skips the accent-color blink below.
						break;
					}

					// unread message effect
					messagesTextView.setTextColor(PrefUtils.getAccentColor());

					// Uses the same blink as the network-fail icon. Each load that finds unread
					// messages starts a new animation in place of the old one.
					Animation anim = new AlphaAnimation(1.0f, 0.0f);
					anim.setDuration(1000);
					anim.setRepeatCount(Animation.INFINITE);
					anim.setRepeatMode(Animation.REVERSE);

					messagesTextView.startAnimation(anim);
				}

				break;
		}
	}

	/**
	 * No cursor reference is kept outside onLoadFinished, so there is nothing to release here.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{

	}
}
