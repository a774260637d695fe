/*
 * Two static text helpers: a pattern test for characters in fixed Unicode ranges, and a routine
 * that pads a string with spaces until its drawn width passes a limit.
 */
package app.util;

import android.graphics.Rect;
import android.text.TextPaint;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiTextUtils {
    public static boolean containsEmoji(String text) {
        // The pattern is compiled on every call, and find stops at the first matching character.
        Pattern pattern = Pattern.compile("([\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee])");
        Matcher emojiMatcher = pattern.matcher(text);
        return emojiMatcher.find();
    }

    public static String padTextToWidth(String text, TextPaint paint, int maxSize) {
        if (text.trim().length() > 0) {
            Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);

            if (bounds.width() > maxSize) {
                return text;
            }

            StringBuilder builder = new StringBuilder(text);

            // Pads two spaces at a time until the width exceeds maxSize + 5. The trailing dot is
            // measured because getTextBounds reports ink bounds, which trailing spaces alone would
            // not widen.
            while (bounds.width() <= maxSize + 5) {
                builder.append("  ");
                paint.getTextBounds(builder.toString() + ".", 0, builder.length() + 1, bounds);
            }

            text = builder.toString();
        }

        return text;
    }
}
