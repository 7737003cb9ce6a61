/*
 * Static thank-you screen shown after a rating. newInstance attaches an empty argument bundle, and
 * onCreateView only inflates the rating_thanks layout through inflateAndInject; no state or
 * arguments are read.
 */
package de.norvifen.kiosk.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.norvifen.kiosk.R;

public class RatingThanksFragment extends CoreFragment {
    public static RatingThanksFragment newInstance() {
        RatingThanksFragment fragment = new RatingThanksFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflateAndInject(inflater, container, R.layout.rating_thanks);
    }
}
