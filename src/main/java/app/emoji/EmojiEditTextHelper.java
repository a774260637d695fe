/*
 * Connects an EditText to emoji processing. Construction always builds EnabledEditTextHelper,
 * which registers an EmojiTextWatcher on the field and installs the shared editable factory. Every
 * public call goes to that one delegate. Callers pass the field's key listener and input
 * connection through the wrap methods so emoji-aware versions sit in front of them. setEnabled and
 * isEnabled read and write the watcher's flag, so one switch governs processing of inserted text.
 */
package app.emoji;

import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import androidx.core.util.Preconditions;

public final class EmojiEditTextHelper {
    private final EditTextHelperBase delegate;
    private int maxLength = Integer.MAX_VALUE;
    private int minLength = 0;

    /**
     * The boolean becomes the watcher's useEmojiAsDefaultStyle flag. When it is false, the watcher
     * also skips processing while EmojiCompat is not configured.
     */
    public EmojiEditTextHelper(EditText editText, boolean expectInitializedEmojiCompat) {
        Preconditions.checkNotNull(editText, "editText cannot be null");
        delegate = new EnabledEditTextHelper(editText, expectInitializedEmojiCompat);
    }

    public KeyListener wrapKeyListener(KeyListener keyListener) {
        return delegate.wrapKeyListener(keyListener);
    }

    public boolean isEnabled() {
        return delegate.isEnabled();
    }

    public InputConnection wrapInputConnection(InputConnection inputConnection, EditorInfo editorInfo) {
        // A null connection returns null here, before the delegate is reached, so no
        // EmojiInputConnection is ever built around null.
        if (inputConnection == null) {
            return null;
        }
        return delegate.wrapInputConnection(inputConnection, editorInfo);
    }

    public void setEnabled(boolean enabled) {
        delegate.setEnabled(enabled);
    }

    static class EditTextHelperBase {

        EditTextHelperBase() {
        }

        KeyListener wrapKeyListener(KeyListener keyListener) {
            throw null;
        }

        boolean isEnabled() {
            throw null;
        }

        InputConnection wrapInputConnection(InputConnection inputConnection,
                                            EditorInfo editorInfo) {
            throw null;
        }

        void setEnabled(boolean enabled) {
            throw null;
        }
    }

    private static class EnabledEditTextHelper extends EditTextHelperBase {
        private final EditText editText;
        private final EmojiTextWatcher watcher;

        EnabledEditTextHelper(EditText editText, boolean useEmojiAsDefaultStyle) {
            this.editText = editText;
            this.watcher = new EmojiTextWatcher(editText, useEmojiAsDefaultStyle);
            // Registering in the constructor means edits from the first one onward reach the
            // watcher; setEnabled later toggles it without removing it.
            editText.addTextChangedListener(this.watcher);
            editText.setEditableFactory(EditableFactoryProvider.getInstance());
        }

        @Override
        KeyListener wrapKeyListener(KeyListener keyListener) {
            // An existing EmojiKeyListener is returned unchanged, so calling this again on an
            // already wrapped listener adds no second layer.
            if (keyListener instanceof EmojiKeyListener) {
                return keyListener;
            }
            if (keyListener == null) {
                return null;
            }

            // NumberKeyListener instances are handed back unwrapped; every other non-null listener
            // gets an EmojiKeyListener around it.
            if (keyListener instanceof NumberKeyListener) {
                return keyListener;
            } else {
                return new EmojiKeyListener(keyListener);
            }
        }

        @Override
        boolean isEnabled() {
            return watcher.isEnabled();
        }

        @Override
        InputConnection wrapInputConnection(InputConnection inputConnection,
                                            EditorInfo editorInfo) {
            // As with key listeners, an existing EmojiInputConnection is returned rather than
            // wrapped twice.
            if (inputConnection instanceof EmojiInputConnection) {
                return inputConnection;
            }
            return new EmojiInputConnection(this.editText, inputConnection,
                    editorInfo);
        }

        @Override
        void setEnabled(boolean enabled) {
            watcher.setEnabled(enabled);
        }
    }
}
