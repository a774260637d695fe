/*
 * Processes emoji in one EditText's text as it changes. Unless a check skips it, onTextChanged
 * either processes just the inserted range, when EmojiCompat reports the loaded state, or
 * registers a weakly held callback that reprocesses the whole text once loading finishes. The
 * enabled flag, shared by setEnabled and onTextChanged, gates both paths. Turning the flag back on
 * reprocesses the full text at once.
 */
package app.emoji;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

final class EmojiTextWatcher implements TextWatcher {
    private final EditText editText;
    private final boolean legacyEnabled;
    private boolean enabled;
    private EmojiCompat.InitCallback emojiProcessor;
    private int minEmojiCount = 0;
    private int maxEmojiCount = Integer.MAX_VALUE;

    EmojiTextWatcher(EditText editText, boolean useEmojiAsDefaultStyle) {
        this.editText = editText;
        this.legacyEnabled = useEmojiAsDefaultStyle;
        this.enabled = true;
    }

    private EmojiCompat.InitCallback getOrCreateProcessor() {
        if (emojiProcessor == null) {
            emojiProcessor = new WeakEditTextCallback(editText);
        }
        return emojiProcessor;
    }

    /**
     * Acts only for load state 1 and a non-null EditText attached to a window. Unlike
     * onTextChanged, it processes the entire editable rather than one range.
     */
    static void reprocessEditText(EditText editText, int loadState) {
        if (loadState != 1) {
            return;
        }
        if (editText == null || !editText.isAttachedToWindow()) {
            return;
        }

        final Editable editable = editText.getEditableText();
        final int selectionStart = Selection.getSelectionStart(editable);
        final int selectionEnd = Selection.getSelectionEnd(editable);
        EmojiCompat.get().process(editable);
        // put the selection back where it was before processing
        EmojiInputFilter.restoreSelection(editable, selectionStart, selectionEnd);
    }

    private boolean shouldSkipProcessing() {
        // && binds tighter than ||, so processing is skipped when the watcher is disabled, or when
        // the legacy flag is false and EmojiCompat is not configured. Example: enabled, legacy
        // false and not configured gives true.
        return !enabled || !legacyEnabled && !EmojiCompat.isConfigured();
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    public void setEnabled(boolean enabled) {
        // Only a real change acts. Any registered callback is unregistered first, but the field
        // keeps it, so getOrCreateProcessor reuses the same instance on the next registration.
        if (this.enabled != enabled) {
            if (emojiProcessor != null) {
                EmojiCompat.get().unregisterInitCallback(emojiProcessor);
            }
            this.enabled = enabled;
            if (this.enabled) {
                reprocessEditText(this.editText, EmojiCompat.get().getLoadState());
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before,
                              int count) {
        // Edit mode is the layout editor's preview, where no EmojiCompat call is made.
        if (editText.isInEditMode()) {
            return;
        }
        if (shouldSkipProcessing()) {
            return;
        }
        // skip edits that shorten the text
        if (before > count) {
            return;
        }

        if (!(charSequence instanceof Spannable)) {
            return;
        }

        // Only the range from start to start + count, the newly inserted characters, is processed.
        // Load states other than the three handled leave the text as it is.
        final int loadState = EmojiCompat.get().getLoadState();
        switch (loadState) {
            case 1: // loaded
                final Spannable spannable = (Spannable) charSequence;
                EmojiCompat.get().process(spannable, start, start + count,
                        maxEmojiCount, minEmojiCount);
                break;
            case 0: // still loading
            case 3: // loading not started
                EmojiCompat.get().registerInitCallback(getOrCreateProcessor());
                break;
            default:
                break;
        }
    }

    /**
     * Holds the EditText through a WeakReference so a registration with EmojiCompat does not keep
     * the view alive. If the view has been collected, get returns null and reprocessEditText
     * returns early.
     */
    private static class WeakEditTextCallback extends EmojiCompat.InitCallback {
        private final Reference<EditText> editTextRef;

        WeakEditTextCallback(EditText editText) {
            editTextRef = new WeakReference<>(editText);
        }

        @Override
        public void onInitialized() {
            super.onInitialized();
            reprocessEditText(editTextRef.get(), 1);
        }
    }
}
