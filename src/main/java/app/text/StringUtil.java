/*
 * Small helpers that build a Bundle or a string: each either makes a new StringBuilder or appends
 * to the one passed in, which keeps that text afterwards, and returns the builder or its text.
 */
package app.text;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import org.xmlpull.v1.XmlPullParser;

public class StringUtil {
    public static Bundle bundleWithInt(String key, int value) {
        Bundle b = new Bundle();
        b.putInt(key, value);
        return b;
    }

    public static StringBuilder joinToBuilder(String first, String second, String third) {
        StringBuilder b = new StringBuilder();
        b.append(first);
        b.append(second);
        b.append(third);
        return b;
    }

    /**
     * Appends the exception message, or the text "null" if it has none, to b and logs the whole
     * text at debug level with event as the tag.
     */
    public static void logError(Exception e, StringBuilder b, String event) {
        b.append(e.getMessage());
        Log.d(event, b.toString());
    }

    public static String formatFragment(String prefix, Fragment fragment, String suffix) {
        // Concatenation uses the fragment's toString, or "null" for a null fragment.
        return prefix + fragment + suffix;
    }

    public static String concatTwo(String first, String second) {
        return first + second;
    }

    public static String concatThree(String first, String second, String third) {
        return first + second + third;
    }

    /**
     * Changes the caller's builder, so calling again with the same b keeps appending to the
     * earlier text.
     */
    public static String appendLongAndString(StringBuilder b, long value, String tag) {
        b.append(value);
        b.append(tag);
        return b.toString();
    }

    public static String appendTwo(StringBuilder b, String first, String second) {
        b.append(first);
        b.append(second);
        return b.toString();
    }

    public static String appendPositionDescription(XmlPullParser p, StringBuilder b, String suffix) {
        b.append(p.getPositionDescription());
        b.append(suffix);
        return b.toString();
    }

    public static StringBuilder newBuilder(String key) {
        StringBuilder b = new StringBuilder();
        b.append(key);
        return b;
    }

    public static StringBuilder newBuilderTwo(String prefix, String productId) {
        StringBuilder b = new StringBuilder();
        b.append(prefix);
        b.append(productId);
        return b;
    }
}
