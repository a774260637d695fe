/*
 * Groups four weights of one typeface behind a single interface. EMPTY is a fallback whose getters
 * all return null, so callers must handle a missing typeface.
 */
package font;

import android.graphics.Typeface;

/**
 * Small abstraction over the typeface variants we care about.
 */
public interface FontSet {

    Typeface getLight();
    Typeface getRegular();
    Typeface getMedium();
    Typeface getBold();

    FontSet EMPTY = new FontSet() {
        @Override
        public Typeface getLight() {
            return null;
        }

        @Override
        public Typeface getRegular() {
            return null;
        }

        @Override
        public Typeface getMedium() {
            return null;
        }

        @Override
        public Typeface getBold() {
            return null;
        }
    };
}
