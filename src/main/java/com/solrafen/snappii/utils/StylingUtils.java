package com.solrafen.snappii.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;

import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Fonts and font styles of the configured controls.
 */
public class StylingUtils {

    private static final String TAG = StylingUtils.class.getSimpleName();
    private static final String FONTS_ASSET_DIR = "fonts";
    private static final String[] FONT_EXTENSIONS = {".ttf", ".otf"};

    private StylingUtils() {
    }

    /**
     * Resolves a configured font list such as "Georgia, serif": the first name that is either a
     * font file under assets/fonts or a font family of the device wins. Resolved typefaces are
     * cached in SnappiiApplication's fonts map. A blank or unknown list gives Typeface.DEFAULT.
     */
    public static Typeface getTypeFaceOneOf(String fontNames) {
        if (StringUtils.isBlank(fontNames)) {
            return Typeface.DEFAULT;
        }
        HashMap<String, Typeface> fontsMap = SnappiiApplication.getInstance() != null
                ? SnappiiApplication.getInstance().getFontsMap() : new HashMap<String, Typeface>();
        for (String name : fontNames.split(",")) {
            String fontName = StringUtils.strip(name.trim(), "\"'");
            if (fontName.isEmpty()) {
                continue;
            }
            Typeface typeface = fontsMap.get(fontName);
            if (typeface == null) {
                typeface = loadTypeface(fontName);
                if (typeface != null) {
                    fontsMap.put(fontName, typeface);
                }
            }
            if (typeface != null) {
                return typeface;
            }
        }
        return Typeface.DEFAULT;
    }

    /**
     * Maps a configured font style ("bold", "italic", "bold italic", "boldItalic"; any case) to a
     * Typeface style constant; anything else is Typeface.NORMAL.
     */
    public static int getStyleByName(String styleName) {
        if (StringUtils.isBlank(styleName)) {
            return Typeface.NORMAL;
        }
        String style = styleName.toLowerCase();
        boolean bold = style.contains("bold");
        boolean italic = style.contains("italic") || style.contains("oblique");
        if (bold && italic) {
            return Typeface.BOLD_ITALIC;
        } else if (bold) {
            return Typeface.BOLD;
        } else if (italic) {
            return Typeface.ITALIC;
        }
        return Typeface.NORMAL;
    }

    private static Typeface loadTypeface(String fontName) {
        if (SnappiiApplication.getContext() != null) {
            AssetManager assets = SnappiiApplication.getContext().getAssets();
            try {
                String[] files = assets.list(FONTS_ASSET_DIR);
                List<String> fontFiles = files != null ? Arrays.asList(files) : Arrays.<String>asList();
                for (String extension : FONT_EXTENSIONS) {
                    String fileName = fontName + extension;
                    if (fontFiles.contains(fileName)) {
                        return Typeface.createFromAsset(assets, FONTS_ASSET_DIR + "/" + fileName);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Can't list font assets", e);
            } catch (RuntimeException e) {
                Log.e(TAG, "Can't load font " + fontName, e);
            }
        }
        // Typeface.create answers the default typeface for a family the device doesn't have.
        Typeface typeface = Typeface.create(fontName.toLowerCase(), Typeface.NORMAL);
        return typeface != null && !typeface.equals(Typeface.DEFAULT) ? typeface : null;
    }
}
