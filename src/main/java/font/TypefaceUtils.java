package font;

import android.graphics.Typeface;

/**
 * Returns the regular typeface of a {@link FontSet}.
 */
public final class TypefaceUtils {

    /**
     * Throws NullPointerException for a null set; returns null for FontSet.EMPTY.
     */
    @Deprecated
    public static Typeface regularOf(FontSet fontSet) {
        return fontSet.getRegular();
    }
}
