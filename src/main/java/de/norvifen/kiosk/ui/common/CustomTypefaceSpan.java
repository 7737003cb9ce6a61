package de.norvifen.kiosk.ui.common;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Draws its text range in a given Typeface, such as one loaded from the assets. When the
 * Typeface is null (the font could not be loaded), the font family applies instead.
 */
public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface newType;

    public CustomTypefaceSpan(String family, Typeface type) {
        super(family);
        newType = type;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        if (newType == null) {
            super.updateDrawState(ds);
        } else {
            applyCustomTypeFace(ds, newType);
        }
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        if (newType == null) {
            super.updateMeasureState(paint);
        } else {
            applyCustomTypeFace(paint, newType);
        }
    }

    private static void applyCustomTypeFace(Paint paint, Typeface tf) {
        Typeface old = paint.getTypeface();
        int oldStyle = old == null ? 0 : old.getStyle();

        // Bold or italic asked for by the text but missing from the font is faked on the paint.
        int fake = oldStyle & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }
}
