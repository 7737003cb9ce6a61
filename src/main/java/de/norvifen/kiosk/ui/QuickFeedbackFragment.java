/*
 * Quick five-step satisfaction rating for a content item that is passed in the arguments, with an
 * optional free-text comment. Five icon buttons share one click listener. It highlights the chosen
 * button in the accent colour, resets the other four to white, shows a matching label and stores a
 * rating from 1 (very satisfied) to 5 (very dissatisfied). Send refuses to submit with a toast
 * until a choice exists. Otherwise it posts the rating and comment through ApiHelper and, on the
 * first result, shows a thank-you toast and switches to the start page. Errors reported through
 * the API callback show a no-wifi toast.
 */
package de.norvifen.kiosk.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.norvifen.kiosk.FontManager;
import de.norvifen.kiosk.NativeActivity;
import de.norvifen.kiosk.R;
import de.norvifen.kiosk.api.ApiHelper;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.sync.ContentItem;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

public class QuickFeedbackFragment extends CoreFragment {

    public static final String ARGS_CONTENTITEM = "contentitem";
    private static final String TAG = LogUtils.makeLogTag(QuickFeedbackFragment.class);
    private ContentItem contentItem;
    /**
     * -1 means nothing has been chosen yet; the send handler only submits when the value is above
     * 0.
     */
    private int rating = -1;

    public static QuickFeedbackFragment newInstance(ContentItem contentItem) {
        QuickFeedbackFragment fragment = new QuickFeedbackFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGS_CONTENTITEM, contentItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentItem = getArguments().getParcelable(ARGS_CONTENTITEM);
        Log.v(TAG, "onCreate() - ContentItemId: " + contentItem.getId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation is outside the try, so a layout failure propagates, while failures during
        // setup are logged and the partly configured view is still returned.
        View view = inflateAndInject(inflater, container, R.layout.quick_feedback);
        try {
            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(contentItem.name);

            Button feedback1 = (Button) view.findViewById(R.id.feedback1);
            // Each button draws a glyph from the bundled icon font rather than text; setTextSize
            // without a unit is interpreted as scaled pixels.
            feedback1.setTypeface(FontManager.getTypeface(getActivity(), "fonts/MaterialIcons-Regular.ttf"));
            feedback1.setText("\ue815");
            feedback1.setTextSize(60);
            feedback1.setTextColor(Color.WHITE);

            Button feedback2 = (Button) view.findViewById(R.id.feedback2);
            feedback2.setTypeface(FontManager.getTypeface(getActivity(), "fonts/MaterialIcons-Regular.ttf"));
            feedback2.setText("\ue813");
            feedback2.setTextSize(60);
            feedback2.setTextColor(Color.WHITE);

            Button feedback3 = (Button) view.findViewById(R.id.feedback3);
            feedback3.setTypeface(FontManager.getTypeface(getActivity(), "fonts/MaterialIcons-Regular.ttf"));
            feedback3.setText("\ue812");
            feedback3.setTextSize(60);
            feedback3.setTextColor(Color.WHITE);

            Button feedback4 = (Button) view.findViewById(R.id.feedback4);
            feedback4.setTypeface(FontManager.getTypeface(getActivity(), "fonts/MaterialIcons-Regular.ttf"));
            feedback4.setText("\ue811");
            feedback4.setTextSize(60);
            feedback4.setTextColor(Color.WHITE);

            Button feedback5 = (Button) view.findViewById(R.id.feedback5);
            feedback5.setTypeface(FontManager.getTypeface(getActivity(), "fonts/MaterialIcons-Regular.ttf"));
            feedback5.setText("\ue814");
            feedback5.setTextSize(60);
            feedback5.setTextColor(Color.WHITE);

            TextView ratingText = (TextView)view.findViewById(R.id.rating_text);

            // One listener serves all five buttons and tells them apart by comparing the clicked
            // view with the captured locals; exactly one button ends up in the accent colour after
            // each click.
            View.OnClickListener listener = (btn) -> {
              if (btn.equals(feedback1)) {
                  // The accent colour is read from preferences on every click, so a changed
                  // preference takes effect on the next selection.
                  feedback1.setTextColor(PrefUtils.getAccentColor());
                  feedback2.setTextColor(Color.WHITE);
                  feedback3.setTextColor(Color.WHITE);
                  feedback4.setTextColor(Color.WHITE);
                  feedback5.setTextColor(Color.WHITE);
                  ratingText.setText(R.string.feedback_very_satisfied);
                  rating = 1;
              }  else if (btn.equals(feedback2)) {
                  feedback1.setTextColor(Color.WHITE);
                  feedback2.setTextColor(PrefUtils.getAccentColor());
                  feedback3.setTextColor(Color.WHITE);
                  feedback4.setTextColor(Color.WHITE);
                  feedback5.setTextColor(Color.WHITE);
                  ratingText.setText(R.string.feedback_satisfied);
                  rating = 2;
              } else if (btn.equals(feedback3)) {
                  feedback1.setTextColor(Color.WHITE);
                  feedback2.setTextColor(Color.WHITE);
                  feedback3.setTextColor(PrefUtils.getAccentColor());
                  feedback4.setTextColor(Color.WHITE);
                  feedback5.setTextColor(Color.WHITE);
                  ratingText.setText(R.string.feedback_neutral);
                  rating = 3;
              } else if (btn.equals(feedback4)) {
                  feedback1.setTextColor(Color.WHITE);
                  feedback2.setTextColor(Color.WHITE);
                  feedback3.setTextColor(Color.WHITE);
                  feedback4.setTextColor(PrefUtils.getAccentColor());
                  feedback5.setTextColor(Color.WHITE);
                  ratingText.setText(R.string.feedback_dissatisfied);
                  rating = 4;
              } else if (btn.equals(feedback5)) {
                  feedback1.setTextColor(Color.WHITE);
                  feedback2.setTextColor(Color.WHITE);
                  feedback3.setTextColor(Color.WHITE);
                  feedback4.setTextColor(Color.WHITE);
                  feedback5.setTextColor(PrefUtils.getAccentColor());
                  ratingText.setText(R.string.feedback_very_dissatisfied);
                  rating = 5;
              }
            };
            feedback1.setOnClickListener(listener);
            feedback2.setOnClickListener(listener);
            feedback3.setOnClickListener(listener);
            feedback4.setOnClickListener(listener);
            feedback5.setOnClickListener(listener);

            EditText comment = (EditText) view.findViewById(R.id.comment);
            Button send = (Button) view.findViewById(R.id.send);
            send.setBackgroundColor(PrefUtils.getAccentColor());
            send.setOnClickListener((btn) -> {
                if (rating > 0) {
                    // Text that is exactly empty is sent as null so the API receives no comment;
                    // whitespace-only text is sent unchanged.
                    String commentText = String.valueOf(comment.getText());
                    if ("".equals(commentText)) {
                        commentText = null;
                    }
                    // The error callback posts to the main looper so the toast is created on the
                    // UI thread whatever thread the callback runs on.
                    ApiHelper.createQuickFeedback(
                                    rating,
                                    commentText,
                                    throwable -> new Handler(Looper.getMainLooper()).post(() ->
                                            Toast.makeText(getActivity(), R.string.error_no_wifi, Toast.LENGTH_LONG).show()))
                            .firstElement()
                            .doOnSuccess(o -> {
                                NativeActivity activity = (NativeActivity) getActivity();
                                // The toast is shown via runOnUiThread because this success
                                // callback is not guaranteed to run on the UI thread.
                                activity.runOnUiThread(() ->
                                    Toast.makeText(activity, R.string.thank_you_for_your_rating, Toast.LENGTH_LONG).show()
                                );
                                activity.switchFragment(activity.createStartPageFragment());
                            })
                            .subscribe();
                } else {
                    // The generic "field is required" message is filled with the localized name of
                    // the rating field.
                    String rating_string = getString(R.string.field_x_is_required, getString(R.string.quick_feedback_rating));
                    Toast.makeText(getActivity(), rating_string, Toast.LENGTH_SHORT).show();
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "onCreateView()", e);
        }
        return view;
    }
}
