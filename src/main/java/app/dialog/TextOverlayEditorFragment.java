/*
 * Edits the text and style of one text overlay at a time inside a full-screen, transparent dialog.
 * It starts with the first overlay of the serialized list it is given and switches when a child
 * picker reports another one. Every edit goes two ways: it is forwarded to OverlayEditorListener,
 * mostly by overlay id, and it is mirrored on a preview TextView that is shown only while the
 * overlay's vertical offset fits above the keyboard area. The color, font, effect, opacity and
 * background pickers are child fragments that take turns in one panel container, and each toolbar
 * button keeps its open or closed state in its view tag, which its click handler reads back. The
 * text watcher is detached before every programmatic text load and reattached on the next frame,
 * so loaded text never reaches the listener as an edit.
 */
package app.dialog;

import app.util.FontProvider;
import app.util.KeyboardUtils;
import app.util.MediaHelper;
import app.util.AppUtils;
import app.util.PreferencesStore;
import app.util.PremiumHelperBridge;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.models.overlay.OverlayMovementModel;
import com.briderio.overlayvideoimage.models.overlay.text_overlay.Font;
import com.briderio.overlayvideoimage.models.overlay.text_overlay.TextOverlayFilterModel;

import java.util.ArrayList;

import app.gallery.BackgroundPickerFragment;
import app.gallery.ColorPickerFragment;
import app.gallery.FontPickerFragment;
import app.gallery.OpacityFragment;
import app.gallery.TextEffectFragment;

public class TextOverlayEditorFragment extends DialogFragment implements ColorPickerFragment.ColorSelectionListener, FontPickerFragment.FontSelectionListener, TextEffectFragment.EffectListener, OpacityFragment.OpacityListener, BackgroundPickerFragment.BackgroundListener {
    /**
     * Child pickers are created lazily the first time their panel opens and are reused afterwards.
     * Each one gets this fragment as its listener.
     */
    private ColorPickerFragment colorFragment;
    private FontPickerFragment fontFragment;
    private OpacityFragment opacityFragment;
    private BackgroundPickerFragment backgroundFragment;
    private EditText editText;
    private TextView previewText;
    /**
     * Tells whether the preview fits on screen for currentFilter, as computed by updatePreview. It
     * starts true, and every preview update below is skipped while it is false.
     */
    private boolean previewVisible = true;
    /**
     * Holds the result of the locale check in restorePanelState, which is handed to the effect
     * picker when that picker is first created.
     */
    private boolean localeValid = false;
    private OverlayEditorListener listener;
    /**
     * The overlay being edited, whose id tags most listener calls. It starts as the first entry of
     * filterList, so that list must not be empty.
     */
    private TextOverlayFilterModel currentFilter;
    /**
     * The overlays passed in through the arguments bundle and saved across recreation.
     * onFilterRemoved closes the dialog when this list is empty.
     */
    private ArrayList<TextOverlayFilterModel> filterList;
    private TextWatcher textWatcher;
    private TextEffectFragment textEffectFragment;

    /**
     * Built once and cached, so the very same instance can be removed and added again through
     * removeTextChangedListener and addTextChangedListener.
     */
    private TextWatcher getTextWatcher() {
        if (textWatcher == null) {
            textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editedText) {
                    // Only afterTextChanged acts. While no listener is attached, edits are dropped
                    // entirely, and currentFilter and the preview are left unchanged.
                    String text = editedText.toString();
                    if (listener != null) {
                        // An empty text is kept as a single "|" placeholder
                        if (text.startsWith("|")) {
                            // A leading "|" is stripped once more text follows it. Typing "Hi"
                            // after the placeholder gives "|Hi", which becomes "Hi", and deleting
                            // back to "" or "|" yields "|" again.
                            if (text.length() > 1) {
                                text = text.substring(1);
                            } else {
                                text = "|";
                            }
                        } else if (text.length() == 0) {
                            text = "|";
                        }
                        // The listener hears of the change before currentFilter stores it, and the
                        // preview mirrors the text only while it is visible.
                        listener.onTextChanged(currentFilter.id, text);
                        currentFilter.setText(text);
                        if (previewVisible)
                            previewText.setText(text);
                    }
                }
            };
        }
        return textWatcher;
    }

    /**
     * The listener is kept only in a field, not in the arguments bundle. The list goes in under
     * the same key that onSaveInstanceState uses.
     */
    public static TextOverlayEditorFragment newInstance(ArrayList<TextOverlayFilterModel> list, OverlayEditorListener listener) {
        TextOverlayEditorFragment fragment = new TextOverlayEditorFragment();
        fragment.listener = listener;
        Bundle bundle = new Bundle();
        bundle.putSerializable("IntentData_Overlay_Editor", list);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void updatePreview(int currentHeight) {
        // The preview is shown only when currentFilter.verticalOffset is above zero and below
        // currentHeight. With an offset of 300 and a height of 820 it is shown; with 0 or 900 it
        // is hidden.
        if (currentFilter.verticalOffset > 0 && currentFilter.verticalOffset < currentHeight) {
            previewVisible = true;
        } else {
            previewVisible = false;
        }
        // Copies the font, size, colors and alpha from currentFilter's Font onto the preview, so
        // switching overlays restyles the preview in one place.
        if (previewVisible) {
            previewText.setVisibility(View.VISIBLE);

            Font font = currentFilter.getTextStyle();
            Typeface typeface = FontProvider.getTypeface(previewText.getContext(), font.getFontName());
            previewText.setTypeface(typeface);
            previewText.setTextSize(font.getTextSize());
            previewText.setTextColor(font.getColor());
            previewText.setBackgroundColor(font.getBackgroundColor());
            // Alpha is stored on a 0 to 255 scale and mapped to View alpha, so 128 becomes about
            // 0.502.
            previewText.setAlpha((float) (font.getAlpha() * 1.0 / 255.0));
            previewText.setText(currentFilter.getText());

            // The watcher must come off first, because setEditorText reattaches it on the next
            // frame. Without this the load would reach the listener as an edit, and the later add
            // would register the watcher a second time.
            editText.removeTextChangedListener(getTextWatcher());
            setEditorText(currentFilter.getText());
        } else {
            previewText.setVisibility(View.GONE);
        }
    }

    /**
     * Callers detach the watcher before calling this. The posted focusEditTextAtEnd reattaches it
     * after this setText has been delivered.
     */
    private void setEditorText(String text) {
        editText.setText(text);
        editText.post(() -> focusEditTextAtEnd());
    }

    private void focusEditTextAtEnd() {
        if (editText != null) {
            // Places the cursor after the last character, for example at 5 for "Hello".
            Selection.setSelection(editText.getText(), editText.length());
            // This is the only place the watcher is attached, so a text load is never seen by it.
            editText.addTextChangedListener(getTextWatcher());
        }
    }

    /**
     * OnClick of Confirm button calls this method
     */
    private void onConfirmClicked(View view) {
        // Confirm and Done both hand the final overlay to the listener, hide the keyboard and
        // dismiss. Done then also asks PremiumHelperBridge for its on-action interstitial ad.
        if (listener != null)
            listener.onEditorClosed(currentFilter);
        toggleKeyboard(false);
        dismiss();
    }

    /**
     * OnClick of Done button calls this method
     */
    private void onDoneClicked(View view) {
        if (listener != null)
            listener.onEditorClosed(currentFilter);
        toggleKeyboard(false);
        dismiss();
        PremiumHelperBridge.showOnActionInterstitialAd(requireActivity());
    }

    /**
     * OnClick of selection button calls this method
     */
    private void onSelectionToggled(View view) {
        PremiumHelperBridge.showOnActionInterstitialAd(requireActivity());
        // The button's tag is the panel state. "selected" closes the opacity panel and restores
        // the full preview layout; "unselected" closes the other panels without relaying out and
        // then opens the opacity panel.
        if (view.getTag().equals("selected")) {
            showOpacityPanel(false, true);
        } else if (view.getTag().equals("unselected")) {
            // hideAllPanels only closes the color panel, so the font, effect and background panels
            // are closed one by one after it.
            hideAllPanels(false);
            showFontPanel(false, false);
            showEffectPanel(false, false);
            showBackgroundPanel(false, false);
            showOpacityPanel(true, false);
        }
    }

    /**
     * Opens the keyboard once the dialog has settled and stores whether the current locale
     * is valid for drawing text.
     */
    private void restorePanelState() {
        // Runs 200 ms after the view is created. The null check skips it when the view is already
        // gone by then.
        if (getView() != null) {
            PremiumHelperBridge.showOnActionInterstitialAd(requireActivity());
            toggleKeyboard(true);
            // Stored both in the field, for the effect picker, and in preferences under the key
            // below.
            localeValid = AppUtils.isSupportedInputLanguage(getView().getContext());
            PreferencesStore.putPreference("PrefrenceIsCurrentLocaleValidForDrawTextFilter", localeValid);
        }
    }

    /**
     * OnClick of keyboard button calls this method
     */
    private void onKeyboardToggled(View view) {
        // "hidden" means the keyboard is down: every panel is closed with the preview layout
        // pinned to the bottom, and then the keyboard is opened. "shown" hides the keyboard and
        // the preview text without changing the layout.
        if (view.getTag().equals("hidden")) {
            hideAllPanels(true);
            showFontPanel(false, true);
            showOpacityPanel(false, true);
            showEffectPanel(false, true);
            showBackgroundPanel(false, true);

            // Brings back the preview that adjustPreviewLayout hid while expanding.
            if (previewVisible)
                previewText.setVisibility(View.VISIBLE);
            toggleKeyboard(true);
        } else if (view.getTag().equals("shown")) {
            toggleKeyboard(false);
            previewText.setVisibility(View.GONE);
        }
    }


    /**
     * OnClick of text style button calls this method
     */
    private void onStyleToggled(View view) {
        PremiumHelperBridge.showOnActionInterstitialAd(requireActivity());
        // Uses the same tag protocol as onSelectionToggled, here for the background picker.
        if (view.getTag().equals("selected")) {
            showBackgroundPanel(false, true);
        } else if (view.getTag().equals("unselected")) {
            hideAllPanels(false);
            showOpacityPanel(false, false);
            showFontPanel(false, false);
            showEffectPanel(false, false);
            showBackgroundPanel(true, false);

            // The first opening clears the new-feature dot and records that it was seen, so
            // onViewCreated does not show it again.
            view.getRootView().findViewById(R.id.imageViewRedDot).setVisibility(View.GONE);
            PreferencesStore.putPreference(MediaHelper.TextPreferenceKeys.textListFeature, true);
        }
    }

    /**
     * OnClick of effect button calls this method
     */
    private void onEffectToggled(View view) {
        PremiumHelperBridge.showOnActionInterstitialAd(requireActivity());
        // Uses the same tag protocol for the effect picker, and clearing its dot is recorded under
        // its own preference key.
        if (view.getTag().equals("selected")) {
            showEffectPanel(false, true);
        } else if (view.getTag().equals("unselected")) {
            hideAllPanels(false);
            showOpacityPanel(false, false);
            showFontPanel(false, false);
            showBackgroundPanel(false, false);
            showEffectPanel(true, false);

            view.getRootView().findViewById(R.id.imageViewRedEffectHeart).setVisibility(View.GONE);
            PreferencesStore.putPreference(MediaHelper.TextPreferenceKeys.textMovementFeature, true);
        }
    }

    /**
     * OnClick of text color button calls this method
     */
    private void onTextColorToggled(View view) {
        PremiumHelperBridge.showOnActionInterstitialAd(requireActivity());
        // "selected" closes the color panel. "unselected" closes the other panels and opens the
        // color picker on the text color; because both color buttons share one picker, switching
        // from background to text color only updates that picker's selection.
        if (view.getTag().equals("selected")) {
            hideAllPanels(true);
        } else if (view.getTag().equals("unselected")) {
            // Unlike the other handlers, this one does not call hideAllPanels first, because
            // showColorPanel with visible true replaces the container contents itself.
            showFontPanel(false, false);
            showOpacityPanel(false, false);
            showEffectPanel(false, false);
            showBackgroundPanel(false, false);
            showColorPanel(true, false, false);
        }
    }

    /**
     * OnClick of text background button calls this method
     */
    private void onTextBackgroundToggled(View view) {
        PremiumHelperBridge.showOnActionInterstitialAd(requireActivity());
        // Mirrors onTextColorToggled with bgColor set to true, so the picker edits the background
        // color.
        if (view.getTag().equals("selected")) {
            hideAllPanels(true);
        } else if (view.getTag().equals("unselected")) {
            showFontPanel(false, false);
            showOpacityPanel(false, false);
            showEffectPanel(false, false);
            showBackgroundPanel(false, false);
            showColorPanel(true, false, true);
        }
    }

    /**
     * OnClick of Increase Text button calls this method
     */
    private void onTextSizeIncreased(View view) {
        PremiumHelperBridge.showOnActionInterstitialAd(requireActivity());
        // The size is read before the listener grows it, so the preview gets the old size plus one
        // sp, for example 24 becomes 25. This does not depend on whether the listener has already
        // updated currentFilter.
        float size = currentFilter.getTextStyle().getTextSize();

        if (listener != null)
            listener.onTextSizeIncreased(currentFilter.id);
        if (previewVisible)
            previewText.setTextSize(size + 1.f);
    }

    /**
     * OnClick of Decrease Text button calls this method
     */
    private void onTextSizeDecreased(View view) {
        PremiumHelperBridge.showOnActionInterstitialAd(requireActivity());
        // As with increasing, the preview uses the size read before the listener call.
        float size = currentFilter.getTextStyle().getTextSize();

        if (listener != null)
            listener.onTextSizeDecreased(currentFilter.id);
        if (previewVisible) {
            // The preview is left unchanged once the result would fall below 0.01. A size of 1.5
            // shows 0.5, but a size of 1 stays as it is.
            if (size - 1.f >= 0.01f)
                previewText.setTextSize(size - 1.f);
        }
    }

    /**
     * OnClick of font button calls this method
     */
    private void onFontToggled(View view) {
        PremiumHelperBridge.showOnActionInterstitialAd(requireActivity());
        if (view.getTag().equals("selected")) {
            showFontPanel(false, true);
        } else if (view.getTag().equals("unselected")) {
            hideAllPanels(false);
            showOpacityPanel(false, false);
            showEffectPanel(false, false);
            showBackgroundPanel(false, false);
            showFontPanel(true, false);
        }
    }

    /**
     * Closes only the color picker. The other panels are closed through their own show methods
     * called with visible set to false.
     */
    private void hideAllPanels(boolean adjustPreview) {
        showColorPanel(false, adjustPreview, false);
    }

    /**
     * bgColor selects which color is edited: false for the text color, true for the background
     * color.
     */
    private void showColorPanel(boolean visible, boolean adjustPreview, boolean bgColor) {
        if (getView() == null)
            return;
        if (visible) {
            toggleKeyboard(false);
            adjustPreviewLayout(false, getView());
            String color = "";
            if (!bgColor) {
                // Colors are passed as "#RRGGBB" with the alpha byte masked off, for example
                // 0xFF336699 becomes "#336699".
                color = String.format("#%06X", (0xFFFFFF & currentFilter.getTextStyle().getColor()));
            } else {
                int bgColorInt = currentFilter.getTextStyle().getBackgroundColor();
                // A background color of 0 is not formatted, so color stays empty.
                if (bgColorInt != 0)
                    color = String.format("#%06X", (0xFFFFFF & bgColorInt));
            }
            // The picker is created once, and later openings only switch its selection and target.
            if (colorFragment == null) {
                colorFragment = ColorPickerFragment.newInstance(color, bgColor);
                colorFragment.listener = this;
            } else {
                colorFragment.updateSelection(color, bgColor);
            }
            // Every panel is swapped into the same container with replace, so only one picker is
            // attached at a time.
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragmentPanelContainer, colorFragment, ColorPickerFragment.class.getName());
            // commitAllowingStateLoss does not throw if the state has already been saved, though
            // such a transaction may be lost on recreation.
            fragmentTransaction.commitAllowingStateLoss();

            // Exactly one of the two color buttons is tagged "selected", matching the color the
            // picker edits.
            getView().findViewById(R.id.buttonTextBackground).setTag(bgColor ? "selected" : "unselected");
            ((ImageButton) getView().findViewById(R.id.buttonTextBackground)).setImageResource(bgColor ? R.drawable.ic_background_selected : R.drawable.ic_background_unselected);
            getView().findViewById(R.id.buttonTextColor).setTag(!bgColor ? "selected" : "unselected");
            ((ImageButton) getView().findViewById(R.id.buttonTextColor)).setImageResource(!bgColor ? R.drawable.ic_text_color_selected : R.drawable.ic_text_color_unselected);

        } else {
            if (colorFragment != null) {
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.remove(colorFragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
            // Callers that open another panel right after pass false, so the layout is not
            // expanded only to be collapsed again.
            if (adjustPreview)
                adjustPreviewLayout(true, getView());
            if (getView().findViewById(R.id.buttonTextBackground).getTag().equals("selected")) {
                getView().findViewById(R.id.buttonTextBackground).setTag("unselected");
                ((ImageButton) getView().findViewById(R.id.buttonTextBackground)).setImageResource(R.drawable.ic_background_unselected);
            }
            if (getView().findViewById(R.id.buttonTextColor).getTag().equals("selected")) {
                getView().findViewById(R.id.buttonTextColor).setTag("unselected");
                ((ImageButton) getView().findViewById(R.id.buttonTextColor)).setImageResource(R.drawable.ic_text_color_unselected);
            }
        }
    }

    private void showFontPanel(boolean visible, boolean adjustPreview) {
        if (getView() == null)
            return;
        if (visible) {
            toggleKeyboard(false);
            adjustPreviewLayout(false, getView());
            // Created with the font of the overlay that is current at that time, and later
            // openings reuse it as it is.
            if (fontFragment == null) {
                fontFragment = FontPickerFragment.newInstance(currentFilter.getTextStyle().getFontName());
                fontFragment.listener = this;
            }
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragmentPanelContainer, fontFragment, FontPickerFragment.class.getName());
            fragmentTransaction.commitAllowingStateLoss();
            if (previewVisible)
                previewText.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.buttonTextFont).setTag("selected");
            ((ImageButton) getView().findViewById(R.id.buttonTextFont)).setImageResource(R.drawable.ic_text_font_selected);
        } else {
            if (fontFragment != null) {
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.remove(fontFragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
            if (adjustPreview)
                adjustPreviewLayout(true, getView());
            getView().findViewById(R.id.buttonTextFont).setTag("unselected");
            ((ImageButton) getView().findViewById(R.id.buttonTextFont)).setImageResource(R.drawable.ic_text_font_unselected);
        }

    }

    /**
     * expand == true: hides the preview text and the panel container and pins the preview layout
     * to the bottom of its parent.
     * expand == false: shows the panel container (and the preview text if it fits) and places
     * the preview layout above the panel container.
     */
    private void adjustPreviewLayout(boolean expand, View view) {
        // The preview layout's params must be RelativeLayout.LayoutParams, because only
        // RelativeLayout rules are changed here.
        RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) view.findViewById(R.id.relativeLayoutPreview).getLayoutParams();

        if (expand) {
            previewText.setVisibility(View.GONE);
            view.findViewById(R.id.fragmentPanelContainer).setVisibility(View.GONE);
            // Each branch first removes the other branch's rule, so the two placements never apply
            // together.
            layoutParam.removeRule(RelativeLayout.ABOVE);
            // -1 is RelativeLayout.TRUE, the value that verb rules such as ALIGN_PARENT_BOTTOM
            // expect.
            layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        } else {
            if (previewVisible)
                previewText.setVisibility(View.VISIBLE);
            view.findViewById(R.id.fragmentPanelContainer).setVisibility(View.VISIBLE);
            layoutParam.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParam.addRule(RelativeLayout.ABOVE, R.id.fragmentPanelContainer);
        }
    }

    private void showEffectPanel(boolean visible, boolean adjustPreview) {
        if (getView() == null)
            return;
        if (visible) {
            toggleKeyboard(false);
            adjustPreviewLayout(false, getView());
            // Created once with the overlay and the locale flag that are current at that time;
            // later overlay switches are not passed to it here.
            if (textEffectFragment == null) {
                textEffectFragment = TextEffectFragment.newInstance(currentFilter, localeValid);
                textEffectFragment.listener = this;
            }
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragmentPanelContainer, textEffectFragment, TextEffectFragment.class.getName());
            fragmentTransaction.commitAllowingStateLoss();
            getView().findViewById(R.id.buttonTextEffect).setTag("selected");
            ((ImageButton) getView().findViewById(R.id.buttonTextEffect)).setImageResource(R.drawable.ic_effect_selected);
        } else {
            if (textEffectFragment != null) {
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.remove(textEffectFragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
            if (adjustPreview) {
                adjustPreviewLayout(true, getView());
            }

            getView().findViewById(R.id.buttonTextEffect).setTag("unselected");
            ((ImageButton) getView().findViewById(R.id.buttonTextEffect)).setImageResource(R.drawable.ic_effect_unselected);
        }

    }

    private void showOpacityPanel(boolean visible, boolean adjustPreview) {
        if (getView() == null)
            return;
        if (visible) {
            toggleKeyboard(false);
            adjustPreviewLayout(false, getView());
            // Seeded with currentFilter's alpha on its first opening only.
            if (opacityFragment == null) {
                opacityFragment = OpacityFragment.newInstance(currentFilter.getTextStyle().getAlpha());
                opacityFragment.listener = this;
            }
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragmentPanelContainer, opacityFragment, OpacityFragment.class.getName());
            fragmentTransaction.commitAllowingStateLoss();
            getView().findViewById(R.id.buttonSelection).setTag("selected");
            ((ImageButton) getView().findViewById(R.id.buttonSelection)).setImageResource(R.drawable.ic_selection_unselect);
        } else {
            if (opacityFragment != null) {
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.remove(opacityFragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
            if (adjustPreview)
                adjustPreviewLayout(true, getView());
            getView().findViewById(R.id.buttonSelection).setTag("unselected");
            ((ImageButton) getView().findViewById(R.id.buttonSelection)).setImageResource(R.drawable.ic_selection_select);
        }
    }

    /**
     * Showing the keyboard first expands the preview layout, which hides the panel container and
     * the preview text, and then brings the preview back if it fits.
     */
    private void toggleKeyboard(boolean show) {
        if (getView() == null) return;
        if (show) {
            adjustPreviewLayout(true, getView());
            if (previewVisible)
                previewText.setVisibility(View.VISIBLE);
            KeyboardUtils.showKeyboard(getView().getContext(), editText);
            // The "shown"/"hidden" tag is the state onKeyboardToggled reads on the next click.
            getView().findViewById(R.id.buttonKeyboard).setTag("shown");
            ((ImageButton) getView().findViewById(R.id.buttonKeyboard)).setImageResource(R.drawable.ic_keyboard_selected);
        } else {
            // Hiding leaves the layout as it is, since each panel opening collapses it itself.
            KeyboardUtils.hideKeyboard(getView().getContext(), editText);
            getView().findViewById(R.id.buttonKeyboard).setTag("hidden");
            ((ImageButton) getView().findViewById(R.id.buttonKeyboard)).setImageResource(R.drawable.ic_keyboard_unselected);
        }
    }

    private void showBackgroundPanel(boolean visible, boolean adjustPreview) {
        if (getView() == null)
            return;
        if (visible) {
            toggleKeyboard(false);
            adjustPreviewLayout(false, getView());
            // Created with filterList on its first opening only.
            if (backgroundFragment == null) {
                backgroundFragment = BackgroundPickerFragment.newInstance(filterList);
                backgroundFragment.listener = this;
            }
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragmentPanelContainer, backgroundFragment, BackgroundPickerFragment.class.getName());
            fragmentTransaction.commitAllowingStateLoss();
            getView().findViewById(R.id.buttonTextStyle).setTag("selected");
            ((ImageButton) getView().findViewById(R.id.buttonTextStyle)).setImageResource(R.drawable.ic_style_selected);
        } else {
            if (backgroundFragment != null) {
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.remove(backgroundFragment);
                fragmentTransaction.commitAllowingStateLoss();
            }

            if (adjustPreview) {
                adjustPreviewLayout(true, getView());
            }

            getView().findViewById(R.id.buttonTextStyle).setTag("unselected");
            ((ImageButton) getView().findViewById(R.id.buttonTextStyle)).setImageResource(R.drawable.ic_style_unselected);
        }
    }

    /**
     * Forwards the picked color, then restyles the preview from the overlay's stored colors.
     */
    @Override
    public void onColorSelected(String color, boolean bgColor) {
        // The preview reads the color back from currentFilter rather than parsing the color
        // string, so the listener sets it on the overlay first.
        if (listener != null)
            listener.onColorChanged(currentFilter.id, color, bgColor);
        if (bgColor) {
            if (previewVisible)
                previewText.setBackgroundColor(currentFilter.getTextStyle().getBackgroundColor());
        } else {
            if (previewVisible)
                previewText.setTextColor(currentFilter.getTextStyle().getColor());
        }
    }

    /**
     * The movement is only forwarded, since the preview has no movement to show.
     */
    @Override
    public void onMovementChanged(OverlayMovementModel preset) {
        if (listener != null)
            listener.onMovementChanged(currentFilter.id, preset);
    }

    /**
     * The listener gets currentFilter's id, not the id of the filter argument, and the timing is
     * then stored on currentFilter.
     */
    @Override
    public void onDurationChanged(TextOverlayFilterModel filter, long start, long end, long duration) {
        if (listener != null) {
            listener.onTimingChanged(currentFilter.id, start, end, duration);
        }

        currentFilter.duration.StartTime = start;
        currentFilter.duration.EndTime = end;
        currentFilter.totalDuration = duration;
    }

    /**
     * Nothing is removed from filterList here, so the dialog closes only when the list is already
     * empty at this point.
     */
    @Override
    public void onFilterRemoved(TextOverlayFilterModel filter) {
        if (listener != null)
            listener.onOverlayRemoved(filter.id);
        if (filterList.size() == 0) {
            toggleKeyboard(false);
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * After recreation the list comes from the saved state. onViewCreated then reads the arguments
     * again and, when they are present, replaces the list and resets currentFilter to its first
     * entry.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            filterList = (ArrayList<TextOverlayFilterModel>) savedInstanceState.getSerializable("IntentData_Overlay_Editor");
            currentFilter = filterList.get(0);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the title bar so the layout fills the dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // getWindow can return null, hence the checks here and in onStart.
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is not attached to container, because the dialog hosts it.
        return inflater.inflate(R.layout.fragment_textoverlay_editor, container, false);
    }

    @Override
    public void onDetach() {
        // Cleared on detach, so later child callbacks and keyboard events skip notifying; every
        // use of the listener checks for null.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key as newInstance, and onCreate reads it back.
        outState.putSerializable("IntentData_Overlay_Editor", filterList);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
                // The window is full-screen with no dimming, so the content under the dialog stays
                // visible through the transparent background.
                dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                WindowManager.LayoutParams windowParams = dialogWindow.getAttributes();
                dialogWindow.setDimAmount(0.f);
                dialogWindow.setAttributes(windowParams);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The arguments are read on every view creation, which replaces the list that onCreate
        // restored.
        Bundle intentParams = getArguments();
        if (intentParams != null) {
            filterList = (ArrayList<TextOverlayFilterModel>) intentParams.getSerializable("IntentData_Overlay_Editor");
            currentFilter = filterList.get(0);
        }

        editText = view.findViewById(R.id.editTextOverlayText);
        previewText = view.findViewById(R.id.textViewPreview);

        // The watcher is not attached yet, so this first load reaches no listener; the posted
        // focus call attaches it.
        setEditorText(currentFilter.getText());

        view.findViewById(R.id.buttonConfirm).setOnClickListener(v -> onConfirmClicked(v));
        view.findViewById(R.id.buttonDone).setOnClickListener(v -> onDoneClicked(v));

        // The panel container gets the keyboard's height once, and the preview's fit test uses
        // that height plus the top container's height.
        KeyboardUtils.observeKeyboardVisibility(view, new KeyboardUtils.KeyboardListener() {
            @Override
            public void onVisibilityChanged(boolean visible, int height) {
                // The panel container takes the keyboard's height the first time it is known
                if (getView() == null || height <= 0) {
                    return;
                }
                View tray = getView().findViewById(R.id.fragmentPanelContainer);
                // The "heightAssigned" tag makes this run once per view, so later keyboard events
                // are ignored.
                if (tray.getTag() != null) {
                    return;
                }
                tray.setTag("heightAssigned");
                tray.getLayoutParams().height = height;

                final View anchor = getView().findViewById(R.id.viewAnchor);
                // Kept on the anchor so that the layout callback and onFilterSelected can find the
                // keyboard height later.
                anchor.setTag(height);
                int anchorHeight = getView().findViewById(R.id.topContainer).getHeight();
                // For example, a keyboard of 650 and a top container of 150 give a limit of 800.
                if (anchorHeight > 0) {
                    updatePreview(height + anchorHeight);
                } else {
                    // The top container has no height until it is laid out, so the update waits
                    // for the next global layout pass.
                    anchor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            View anchor = getView().findViewById(R.id.viewAnchor);
                            int tempHeight = (int) anchor.getTag();
                            // Removed on its first call, so the update runs only once.
                            anchor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            updatePreview(tempHeight + getView().findViewById(R.id.topContainer).getHeight());
                        }
                    });
                }
            }
        });


        view.findViewById(R.id.buttonKeyboard).setOnClickListener((v) -> onKeyboardToggled(v));
        view.findViewById(R.id.buttonTextStyle).setOnClickListener((v) -> onStyleToggled(v));
        // The effect button gets a click handler only when currentFilter.totalDuration is positive. Otherwise
        // it is removed from the layout.
        if (currentFilter.totalDuration > 0)
            view.findViewById(R.id.buttonTextEffect).setOnClickListener((v) -> onEffectToggled(v));
        else
            view.findViewById(R.id.buttonTextEffect).setVisibility(View.GONE);
        view.findViewById(R.id.buttonTextColor).setOnClickListener((v) -> onTextColorToggled(v));
        view.findViewById(R.id.buttonTextBackground).setOnClickListener((v) -> onTextBackgroundToggled(v));
        view.findViewById(R.id.buttonTextSizeIncrease).setOnClickListener((v) -> onTextSizeIncreased(v));
        view.findViewById(R.id.buttonTextSizeDecrease).setOnClickListener((v) -> onTextSizeDecreased(v));
        view.findViewById(R.id.buttonTextFont).setOnClickListener((v) -> onFontToggled(v));
        view.findViewById(R.id.buttonSelection).setOnClickListener((v) -> onSelectionToggled(v));

        // Posted with a 200 ms delay, so restorePanelState runs only after this method has
        // returned.
        view.findViewById(R.id.buttonKeyboard).postDelayed(() ->
                restorePanelState()
                , 200);

        // New-feature dots appear only for users who have processed media. For everyone else both
        // features are marked as seen at once, so the dots never show for them later.
        if ((int) PreferencesStore.getPreference("PreferenceTotalMediaProcessed", 0) > 0) {
            if (!(Boolean) PreferencesStore.getPreference(MediaHelper.TextPreferenceKeys.textListFeature, false))
                view.findViewById(R.id.imageViewRedDot).setVisibility(View.VISIBLE);
            // The effect dot is shown only when the effect button was not hidden by the check on
            // currentFilter.totalDuration.
            if (!(Boolean) PreferencesStore.getPreference(MediaHelper.TextPreferenceKeys.textMovementFeature, false))
                if (view.findViewById(R.id.buttonTextEffect).getVisibility() == View.VISIBLE)
                    view.findViewById(R.id.imageViewRedEffectHeart).setVisibility(View.VISIBLE);
        } else {
            PreferencesStore.putPreference(MediaHelper.TextPreferenceKeys.textListFeature, true);
            PreferencesStore.putPreference(MediaHelper.TextPreferenceKeys.textMovementFeature, true);
        }
    }

    @Override
    public void onFontSelected(Typeface typeface, String langName) {
        // The "add_more_fonts" marker leaves the preview typeface unchanged but is still forwarded
        // to the listener.
        if (!langName.equals("add_more_fonts") && previewVisible)
            previewText.setTypeface(typeface);
        if (listener != null)
            listener.onFontChanged(currentFilter.id, typeface, langName);
    }

    @Override
    public void onOpacityChanged(int progress) {
        // For example, a progress of 51 becomes an alpha of 0.2.
        if (previewVisible)
            previewText.setAlpha((float) (progress * 1.0 / 255.0));
        if (listener != null)
            listener.onOpacityChanged(currentFilter.id, progress);
    }

    /**
     * Switches the edited overlay. The preview can only be rechecked once the keyboard height is
     * known from the anchor tag.
     */
    @Override
    public void onFilterSelected(TextOverlayFilterModel filter) {
        this.currentFilter = filter;
        boolean previewReloaded = false;
        if (getView() != null && getView().findViewById(R.id.viewAnchor).getTag() != null) {
            int anchorHeight = (int) getView().findViewById(R.id.viewAnchor).getTag();
            updatePreview(anchorHeight + getView().findViewById(R.id.topContainer).getHeight());
            // True only when updatePreview showed the preview and so already reloaded the editor
            // text.
            previewReloaded = previewVisible;
        }

        // When updatePreview showed the preview, it has already reloaded the editor text.
        // Otherwise it is reloaded here, with the watcher detached for the same reason.
        if (!previewReloaded) {
            editText.removeTextChangedListener(getTextWatcher());
            setEditorText(currentFilter.getText());
        }

        // Called last, after the editor and the preview hold the new overlay.
        if (listener != null)
            listener.onCurrentFilterChanged(currentFilter);
    }

    /**
     * Callbacks through which every edit reaches the owner of the overlays. Most carry the id of
     * the overlay being edited, while the fragment updates its own preview itself.
     */
    public interface OverlayEditorListener {
        /**
         * Receives the id of the filter the child picker reported, which may differ from
         * currentFilter.
         */
        void onOverlayRemoved(String id);

        void onCurrentFilterChanged(TextOverlayFilterModel currentFilter);

        /**
         * Called from both Confirm and Done, before the dialog is dismissed.
         */
        void onEditorClosed(TextOverlayFilterModel currentFilter);

        void onTimingChanged(String id, long start, long end, long duration);

        void onOpacityChanged(String id, int progress);

        void onColorChanged(String id, String color, boolean bgColor);

        void onTextChanged(String id, String text);

        void onFontChanged(String id, Typeface typeface, String langName);

        /**
         * The fragment resizes its preview itself from the size it read before this call.
         */
        void onTextSizeDecreased(String id);

        void onTextSizeIncreased(String id);

        void onMovementChanged(String id, OverlayMovementModel preset);
    }
}
