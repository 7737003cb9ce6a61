/*
 * Loads typefaces from the assets fonts folder on first use and caches them by path in a static
 * Hashtable, so later calls for the same path return the same Typeface.
 */
package de.norvifen.kiosk;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontManager {

    private static final String ROOT = "fonts/";

    public static final String OPENSANS_LIGHT = ROOT + "OpenSans-Light.ttf",
            MATERIAL_ICONS = ROOT + "MaterialIcons-Regular.ttf",
            FONTAWESOME = ROOT + "fontawesome-webfont.ttf";

    private static Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();

    /**
     * If loading fails, the method returns null and caches nothing, so the next call tries to load
     * the font again.
     */
    public static Typeface getTypeface(Context context, String font) {
        Typeface tf = fontCache.get(font);
        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), font);
            }
            catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            fontCache.put(font, tf);
        }
        return tf;
    }
}
