/*
 * Applies emoji handling to a TextView through its input filters and its transformation method.
 * The constructor picks one delegate for the view's lifetime. With useEmojiAsDefaultStyle true, an
 * EnabledTextViewHelper acts directly. Otherwise an EmojiCompatGuardedHelper checks
 * EmojiCompat.isConfigured on each call and forwards to its own EnabledTextViewHelper only when
 * that returns true. When the enabled flag is set, the helper appends its EmojiInputFilter and
 * wraps the transformation; when it is cleared, the helper strips every EmojiInputFilter and
 * unwraps. applyFilters and wrapTransformationMethod only return a value for the caller to set,
 * while setEnabled and refreshTransformation write to the view themselves.
 */
package app.emoji;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.core.util.Preconditions;
import androidx.emoji2.text.EmojiCompat;

public final class EmojiTextViewHelper {
    private final TextViewHelperBase delegate;

    public EmojiTextViewHelper(TextView textView, boolean useEmojiAsDefaultStyle) {
        Preconditions.checkNotNull(textView, "textView cannot be null");
        if (!useEmojiAsDefaultStyle) {
            delegate = new EmojiCompatGuardedHelper(textView);
        } else {
            delegate = new EnabledTextViewHelper(textView);
        }
    }

    public InputFilter[] applyFilters(InputFilter[] inputFilters) {
        return delegate.applyFilters(inputFilters);
    }

    public boolean isEnabled() {
        return delegate.isEnabled();
    }

    public void refreshTransformation(boolean isInitialized) {
        delegate.refreshTransformation(isInitialized);
    }

    public void setEnabled(boolean enabled) {
        delegate.setEnabled(enabled);
    }

    public TransformationMethod wrapTransformationMethod(
            TransformationMethod transformationMethod) {
        return delegate.wrapTransformationMethod(transformationMethod);
    }

    static class TextViewHelperBase {
        InputFilter[] applyFilters(InputFilter[] inputFilters) {
            throw null;
        }

        public boolean isEnabled() {
            throw null;
        }

        void refreshTransformation(boolean isInitialized) {
            throw null;
        }

        void setEnabled(boolean enabledUpdated) {
            throw null;
        }

        TransformationMethod wrapTransformationMethod(
                TransformationMethod transformationMethod) {
            throw null;
        }
    }

    /**
     * Holds the enabled flag, which starts true, and one EmojiInputFilter bound to the view;
     * addEmojiFilter looks for that single instance by identity.
     */
    private static class EnabledTextViewHelper extends TextViewHelperBase {
        private boolean enabled;
        private final EmojiInputFilter emojiFilter;
        private final TextView textView;

        EnabledTextViewHelper(TextView textView) {
            this.textView = textView;
            this.enabled = true;
            this.emojiFilter = new EmojiInputFilter(textView);
        }

        @Override
        InputFilter[] applyFilters(InputFilter[] inputFilters) {
            // When disabled, every EmojiInputFilter in the array is removed, not only this
            // helper's own instance.
            if (!enabled) {
                return removeEmojiFilters(inputFilters);
            }
            return addEmojiFilter(inputFilters);
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        void refreshTransformation(boolean isInitialized) {
            // Nothing happens until the caller reports initialization; then the view's current
            // transformation is wrapped or unwrapped to match the flag.
            if (isInitialized) {
                updateTransformation();
            }
        }

        @Override
        void setEnabled(boolean enabledUpdated) {
            // The flag is written first because updateTransformation and refreshFilters both read
            // it, through wrapTransformationMethod and applyFilters.
            enabled = enabledUpdated;
            updateTransformation();
            refreshFilters();
        }

        @Override
        TransformationMethod wrapTransformationMethod(
                TransformationMethod transformationMethod) {
            if (enabled) {
                return wrapWithEmojiMethod(transformationMethod);
            } else {
                return unwrapTransformationMethod(transformationMethod);
            }
        }

        /**
         * Records the flag without touching the view's filters or transformation. The guarded
         * helper uses this while EmojiCompat is not configured, so a later setEnabled or
         * refreshTransformation call acts on the stored value.
         */
        void setEnabledFlag(boolean enabledUpdated) {
            enabled = enabledUpdated;
        }

        /**
         * Reads the view's transformation, passes it through wrapTransformationMethod and sets the
         * result back, so the flag decides whether an EmojiTransformationMethod ends up on the
         * view.
         */
        void updateTransformation() {
            TransformationMethod current = textView.getTransformationMethod();
            TransformationMethod wrapped = wrapTransformationMethod(current);
            textView.setTransformationMethod(wrapped);
        }

        /**
         * Maps array index to filter for each EmojiInputFilter found, and removeEmojiFilters uses
         * the keys to know which slots to drop. For example, [A, E, B, E] yields keys 1 and 3.
         */
        private SparseArray<InputFilter> findEmojiFilters(InputFilter[] inputFilters) {
            final SparseArray<InputFilter> indices = new SparseArray<>(1);
            for (int i = 0; i < inputFilters.length; i++) {
                final InputFilter inputFilter = inputFilters[i];
                if (inputFilter instanceof EmojiInputFilter) {
                    indices.put(i, inputFilter);
                }
            }
            return indices;
        }


        /**
         * Returns the same array when this helper's own filter is already present, so repeated
         * calls never add it twice. Otherwise it copies into an array one longer with the filter
         * last, so [A, B] becomes [A, B, emojiFilter].
         */
        private InputFilter[] addEmojiFilter(InputFilter[] inputFilters) {
            final int length = inputFilters.length;
            for (int i = 0; i < length; i++) {
                final InputFilter inputFilter = inputFilters[i];
                if (inputFilter == emojiFilter) {
                    return inputFilters;
                }
            }
            final InputFilter[] result = new InputFilter[inputFilters.length + 1];
            System.arraycopy(inputFilters, 0, result, 0, length);
            result[length] = emojiFilter;
            return result;
        }


        private InputFilter[] removeEmojiFilters(InputFilter[] inputFilters) {
            final SparseArray<InputFilter> indices = findEmojiFilters(inputFilters);
            if (indices.size() == 0) {
                return inputFilters;
            }
            final int length = inputFilters.length;
            // The result is shorter by the match count, and j advances only for kept filters.
            // Tracing [A, E, B, E]: indices 1 and 3 are skipped, giving [A, B].
            final InputFilter[] result = new InputFilter[inputFilters.length - indices.size()];
            for (int i = 0, j = 0; i < length; i++) {
                if (indices.indexOfKey(i) >= 0) {
                    continue;
                }
                result[j] = inputFilters[i];
                j++;
            }
            return result;
        }

        private TransformationMethod unwrapTransformationMethod(TransformationMethod transformationMethod) {
            // Removes one layer only, returning whatever transformation the
            // EmojiTransformationMethod was built around.
            if (transformationMethod instanceof EmojiTransformationMethod) {
                return ((EmojiTransformationMethod) transformationMethod).getOriginalTransformationMethod();
            } else {
                return transformationMethod;
            }
        }

        private void refreshFilters() {
            InputFilter[] filters = textView.getFilters();

            InputFilter[] updatedFilters = applyFilters(filters);

            textView.setFilters(updatedFilters);
        }

        private TransformationMethod wrapWithEmojiMethod(
                TransformationMethod transformationMethod) {
            // An already wrapped method passes through so it is not wrapped twice, and password
            // transformations are never wrapped. Any other value, null included, is wrapped.
            if (transformationMethod instanceof EmojiTransformationMethod) {
                return transformationMethod;
            }
            if (transformationMethod instanceof PasswordTransformationMethod) {
                return transformationMethod;
            }
            return new EmojiTransformationMethod(transformationMethod);
        }
    }

    /**
     * While EmojiCompat.isConfigured is false, filters and transformations pass through unchanged,
     * refreshTransformation does nothing and setEnabled only stores the flag; isEnabled always
     * answers from the inner helper.
     */
    private static class EmojiCompatGuardedHelper extends TextViewHelperBase {
        private final EnabledTextViewHelper enabledDelegate;

        EmojiCompatGuardedHelper(TextView textView) {
            enabledDelegate = new EnabledTextViewHelper(textView);
        }

        @Override
        InputFilter[] applyFilters(InputFilter[] inputFilters) {
            if (isEmojiCompatUnavailable()) {
                return inputFilters;
            } else {
                return enabledDelegate.applyFilters(inputFilters);
            }
        }

        @Override
        public boolean isEnabled() {
            return enabledDelegate.isEnabled();
        }

        @Override
        void refreshTransformation(boolean isInitialized) {
            if (isEmojiCompatUnavailable()) {
                return;
            } else {
                enabledDelegate.refreshTransformation(isInitialized);
            }
        }

        @Override
        void setEnabled(boolean enabledUpdated) {
            if (isEmojiCompatUnavailable()) {
                enabledDelegate.setEnabledFlag(enabledUpdated);
            } else {
                enabledDelegate.setEnabled(enabledUpdated);
            }
        }

        @Override
        TransformationMethod wrapTransformationMethod(
                TransformationMethod transformationMethod) {
            if (isEmojiCompatUnavailable()) {
                return transformationMethod;
            } else {
                return enabledDelegate.wrapTransformationMethod(transformationMethod);
            }
        }

        private boolean isEmojiCompatUnavailable() {
            return !EmojiCompat.isConfigured();
        }
    }
}
