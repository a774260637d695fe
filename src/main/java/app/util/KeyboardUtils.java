/*
 * Detects when the soft keyboard shows or hides by watching layout passes of a view and comparing
 * its visible window frame with the root view height. Each observed view gets its own listener,
 * which keeps the first difference as a baseline and reports state changes to the caller. Separate
 * helpers hide or show the keyboard for a given view.
 */
package app.util;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {
    public interface KeyboardListener {
        void onVisibilityChanged(boolean visible, int keyboardHeight);
    }

    /**
     * If the keyboard is already open at the first layout, its height becomes part of the
     * baseline.
     */
    public static void observeKeyboardVisibility(final View view, final KeyboardListener listener) {
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private int baseHeight = -1;
            private boolean keyboardVisible;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                view.getWindowVisibleDisplayFrame(r);

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = (r.bottom - r.top) - view.getRootView().getHeight();
                keypadHeight = Math.abs(keypadHeight);
                if (baseHeight == -1) {
                    baseHeight = keypadHeight;
                }
                // Example: root 2000 and frame height 1900 at the start give a baseline of 100; a
                // later frame height of 1100 gives 900 - 100 = 800.
                keypadHeight -= baseHeight;

                // A gap between 50 and 100 keeps the current state, so small layout changes do not
                // make it flip back and forth.
                if (keypadHeight > 100) {
                    if (!keyboardVisible) {
                        keyboardVisible = true;
                        listener.onVisibilityChanged(true, keypadHeight);
                    }
                } else if (keypadHeight < 50) {
                    if (keyboardVisible) {
                        keyboardVisible = false;
                        listener.onVisibilityChanged(false, -1);
                    }
                }
            }
        };
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        view.setTag(-10010, layoutListener);
    }

    public static void hideKeyboard(Context context, View view) {
        if (view == null)
            return; //do nothing

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        view.clearFocus();
    }

    public static void showKeyboard(Context context, View view) {
        if (view == null)
            return; //do nothing

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested first so the view is the input target when the keyboard is shown.
        view.requestFocus();
        imm.showSoftInput(view, 0);
    }

}
