/*
 * Shows modal Android dialogs for messages, text input, one to three buttons and item lists. Each
 * public show method first returns without doing anything when the Context is an Activity that is
 * destroyed or finishing. It then hands the work to OverlayMediaApplication.runOnUiThread, where
 * the dialog's layout is inflated, its texts are filled and its click listeners are wired. Button
 * listeners run the caller's Runnable or ParameterizedRunnable, writing click results into its
 * public parameter fields first. All of them except the input dialog's confirm button then dismiss
 * the dialog. Every dialog except the list dialog is non-cancelable.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.briderio.overlayvideoimage.OverlayMediaApplication;
import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.models.ParameterizedRunnable;

import java.util.ArrayList;

public class DialogUtils {

    /**
     * Shows a one-button message dialog whose button only closes it. A Context that is not an
     * Activity skips the destroyed-or-finishing check and is always used.
     */
    public static void showMessageDialog(final Context context, final String title, final String messageText, final String buttonName) {
        if (context instanceof Activity) {
            if (((Activity)context).isDestroyed() || ((Activity)context).isFinishing()) {
                return;
            }
        }
        OverlayMediaApplication.runOnUiThread(() -> {
                buildMessageDialog(context, title, messageText, buttonName);
                }
        );
    }

    /**
     * Works like showMessageDialog, but the button runs action before closing the dialog. A null
     * action just closes it.
     */
    public static void showMessageDialogWithAction(final Context context, final String title, final String messageText, final String buttonName, final Runnable action) {
        if (context instanceof Activity) {
            if (((Activity)context).isDestroyed() || ((Activity)context).isFinishing()) {
                return;
            }
        }
        OverlayMediaApplication.runOnUiThread(() -> buildMessageDialogWithAction(context, title, messageText, buttonName, action));
    }

    /**
     * Shows a text field with up to two buttons, each present only when its label is non-null and
     * non-empty. The confirm button does not dismiss the dialog itself. It hands the EditText in
     * parameter and the dialog in parameter2 to okAction, so the action can read the text and
     * decide whether to close. With a null okAction the dialog stays open. The cancel button runs
     * cancelAction, hides the keyboard and closes the dialog.
     */
    public static void showInputDialog(final Context context, final String title, final String messageText, final String cancelButtonName, final String okButtonName, final Runnable cancelAction, final ParameterizedRunnable okAction) {
        if (context instanceof Activity) {
            if (((Activity)context).isDestroyed() || ((Activity)context).isFinishing()) {
                return;
            }
        }
        OverlayMediaApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

                        final AlertDialog dialog = alertDialog.create();

                        // Inflated with a null parent because the AlertDialog hosts the view
                        // through setView below.
                        View view = View.inflate(context, R.layout.input, null);
                        ( (TextView) view.findViewById(R.id.titleText)).setText(title);
                        ( (TextView) view.findViewById(R.id.dialogBodyText)).setText(messageText);

                        final EditText inputField = view.findViewById(R.id.inputTextValue);

                        if ((cancelButtonName != null) && (cancelButtonName.length() > 0)) {
                            ((TextView) view.findViewById(R.id.mainInputButton)).setText(cancelButtonName);
                            (view.findViewById(R.id.mainInputButton)).setOnClickListener(null);
                        }

                        if ((okButtonName != null) && (okButtonName.length() > 0)) {
                            ((TextView) view.findViewById(R.id.alignInfoButtonTxt)).setText(okButtonName);
                            (view.findViewById(R.id.alignInfoButtonTxt)).setOnClickListener(null);
                        }

                        dialog.setView(view);
                        dialog.setCancelable(false);
                        dialog.show();
                        // Handlers are attached only after show. The labels and null listeners set
                        // above leave both buttons without handlers until the dialog is on screen.
                        if ((okButtonName != null) && (okButtonName.length() > 0)) {
                            ((TextView) view.findViewById(R.id.alignInfoButtonTxt)).setText(okButtonName);
                            (view.findViewById(R.id.alignInfoButtonTxt)).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    if (okAction != null) {
                                        // Both fields are overwritten on every click, so a shared
                                        // ParameterizedRunnable always sees this dialog's field
                                        // and this dialog.
                                        okAction.parameter = inputField;
                                        okAction.parameter2 = dialog;
                                        okAction.run();
                                    }
                                    // The keyboard is hidden after the action runs, whether or not
                                    // the action closed the dialog.
                                    AppUtils.hideKeyboard(context, inputField);
                                }
                            });
                        }
                        if ((cancelButtonName != null) && (cancelButtonName.length() > 0)) {
                            ((TextView) view.findViewById(R.id.mainInputButton)).setText(cancelButtonName);
                            (view.findViewById(R.id.mainInputButton)).setOnClickListener(null);
                            (view.findViewById(R.id.mainInputButton)).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    if (cancelAction != null) {
                                        cancelAction.run();
                                    }
                                    AppUtils.hideKeyboard(context, inputField);
                                    dialog.dismiss();
                                }
                            });
                        }
                    }
                }
        );
    }

    /**
     * Shows a message with one, two or three buttons, counting only labels that are non-null and
     * non-empty. buildMultiButtonDialog picks the layout from that count. When includeCheckbox is
     * true a checkbox is shown, and the clicked button's action gets its checked state as
     * parameter; otherwise parameter is false.
     */
    public static void showMultiButtonDialog(final Context context, final String title, final String messageText, final String firstButton, final String secondButton, final String thirdButton, final ParameterizedRunnable firstButtonAction, final ParameterizedRunnable secondButtonAction, final ParameterizedRunnable thirdButtonAction, final boolean includeCheckbox) {
        if (context instanceof Activity) {
            if (((Activity)context).isDestroyed() || ((Activity)context).isFinishing()) {
                return;
            }
        }
        // buildMultiButtonDialog takes firstButtonAction and includeCheckbox before the second and
        // third actions, unlike this method's own parameter order, so any change to either
        // signature must keep this call matched.
        OverlayMediaApplication.runOnUiThread(() -> buildMultiButtonDialog(context, title, messageText, firstButton, secondButton, thirdButton, firstButtonAction, includeCheckbox, secondButtonAction, thirdButtonAction));
    }

    /**
     * Shows a list where tapping an item runs the Runnable at the same index in actions. actions
     * needs at least as many entries as items, or tapping a later item throws. A null entry makes
     * its item do nothing. title must not be null because its length is read.
     */
    public static void showListDialog(final Context context, final String title, final boolean cancelable, final CharSequence [] items, final ArrayList<Runnable> actions) {
        if (context instanceof Activity) {
            if (((Activity)context).isDestroyed() || ((Activity)context).isFinishing()) {
                return;
            }
        }
        OverlayMediaApplication.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // An empty title leaves out both the title and the icon.
                        if (title.length() > 0) {
                            builder.setTitle(title);
                            builder.setIcon(R.drawable.info24);
                        }

                        // Only this dialog lets the caller choose whether it can be cancelled.
                        builder.setCancelable(cancelable);
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                if (actions.get(item) != null) {
                                    actions.get(item).run();
                                }
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
        );
    }

    private static void dismissDialog(final AlertDialog dialog, final View v) {
        dialog.dismiss();
    }

    /**
     * Fills the info layout's title, body and button text. The listener is set on alignInfoButton,
     * while the label goes on alignInfoButtonTxt.
     */
    private static void buildMessageDialog(final Context context, final String title, final String messageText, final String buttonName) {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();

        View view = View.inflate(context, R.layout.info, null);
        ( (TextView) view.findViewById(R.id.titleText)).setText(title);
        ( (TextView) view.findViewById(R.id.dialogBodyText)).setText(messageText);
        ( (TextView) view.findViewById(R.id.alignInfoButtonTxt)).setText(buttonName);

        view.findViewById(R.id.alignInfoButton).setOnClickListener(v -> dismissDialog(dialog, v));

        dialog.setView(view);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * The action runs before the dismiss, so it sees the dialog still showing.
     */
    private static void runAndDismiss(final Runnable action, final AlertDialog dialog, final View v) {
        if (action != null) {
            action.run();
        }
        dialog.dismiss();
    }

    /**
     * Uses the same layout as buildMessageDialog, with runAndDismiss on the button.
     */
    private static void buildMessageDialogWithAction(final Context context, final String title, final String messageText, final String buttonName, final Runnable action) {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();

        View view = View.inflate(context, R.layout.info, null);
        ( (TextView) view.findViewById(R.id.titleText)).setText(title);
        ( (TextView) view.findViewById(R.id.dialogBodyText)).setText(messageText);
        ( (TextView) view.findViewById(R.id.alignInfoButtonTxt)).setText(buttonName);

        view.findViewById(R.id.alignInfoButton).setOnClickListener(v -> runAndDismiss(action, dialog, v));

        dialog.setView(view);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Handles the middle button of the three-button row. The checkbox is found through the clicked
     * view's root view, which reaches the whole dialog layout. Its state is read only when
     * includeCheckbox is true, which is also the only case where it is made visible.
     */
    private static void onSecondTripleButtonClick(final ParameterizedRunnable action, final boolean includeCheckbox, final AlertDialog dialog, final View v) {
        if (action != null) {
            action.parameter = (includeCheckbox ? ( (CheckBox) v.getRootView().findViewById(R.id.checkBoxTxt)).isChecked() : false);
            action.run();
        }
        dialog.dismiss();
    }

    /**
     * Handles the last button of the three-button row, with the same steps as
     * onSecondTripleButtonClick.
     */
    private static void onThirdTripleButtonClick(final ParameterizedRunnable action, final boolean includeCheckbox, final AlertDialog dialog, final View v) {
        if (action != null) {
            action.parameter = (includeCheckbox ? ( (CheckBox) v.getRootView().findViewById(R.id.checkBoxTxt)).isChecked() : false);
            action.run();
        }
        dialog.dismiss();
    }

    /**
     * Picks the button layout from the label count. Example: firstButton empty, secondButton "Yes"
     * and thirdButton "No" give a count of 2. The stacked pair is shown, slot one gets "Yes" wired
     * to onSecondButtonClick, and slot two gets "No" wired to onThirdButtonClick. A count of 1
     * keeps the single default button, and a count of 3 gives each label its own button in the
     * three-button row.
     */
    private static void buildMultiButtonDialog(final Context context, final String title, final String messageText, final String firstButton, String secondButton, String thirdButton, final ParameterizedRunnable firstButtonAction, final boolean includeCheckbox, final ParameterizedRunnable secondButtonAction, final ParameterizedRunnable thirdButtonAction) {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        View view = View.inflate(context, R.layout.info, null);
        ( (TextView) view.findViewById(R.id.titleText)).setText(title);
        ( (TextView) view.findViewById(R.id.dialogBodyText)).setText(messageText);
        // A label counts only when it is non-null and has at least one character.
        int numExistingButtons = ((firstButton != null) && (firstButton.length() > 0) ? 1 : 0)
                + ((secondButton != null) && (secondButton.length() > 0) ? 1 : 0)
                + ((thirdButton != null) && (thirdButton.length() > 0) ? 1 : 0);
        // The easy case is a single 'one button' layout.
        if (numExistingButtons == 1) {
            // Find the button that was assigned to buttons
            String button = ((firstButton != null) && (firstButton.length() > 0) ? firstButton : ((secondButton != null) && (secondButton.length() > 0) ? secondButton : thirdButton));
            ((TextView) view.findViewById(R.id.alignInfoButtonTxt)).setText(button);
            (view.findViewById(R.id.alignInfoButton)).setOnClickListener(v -> onAvailableButtonClick(firstButton, firstButtonAction, includeCheckbox, secondButton, secondButtonAction, thirdButton, thirdButtonAction, dialog, v));
        }
        else {
            if (numExistingButtons == 2)  {
                // The single default button is hidden and the two-button group is shown in its
                // place.
                view.findViewById(R.id.alignInfoButton).setVisibility(View.GONE);
                view.findViewById(R.id.twoStackedButtons).setVisibility(View.VISIBLE);
                // The first button takes the first slot
                if ((firstButton != null) && (firstButton.length() > 0)) {
                    ((TextView) view.findViewById(R.id.alignInfoButton1Txt)).setText(firstButton);
                    (view.findViewById(R.id.alignInfoButton1Txt)).setOnClickListener(v -> onFirstButtonClick(firstButtonAction, includeCheckbox, dialog, v));
                }
                // The second label goes into slot one when the first is missing, and into slot two
                // otherwise. The third label, when present, then takes slot two. This works
                // because only two labels exist in this branch.
                if ((secondButton != null) && (secondButton.length() > 0)) {
                    // Without a first button the second one takes the first slot.
                    if ((firstButton == null) || (firstButton.length() == 0)) {
                        ((TextView) view.findViewById(R.id.alignInfoButton1Txt)).setText(secondButton);
                        (view.findViewById(R.id.alignInfoButton1Txt)).setOnClickListener(v -> onSecondButtonClick(secondButtonAction, includeCheckbox, dialog, v));
                    }
                    else {
                        ((TextView) view.findViewById(R.id.alignInfoButton2Txt)).setText(secondButton);
                        (view.findViewById(R.id.alignInfoButton2Txt)).setOnClickListener(v -> onSecondButtonAltClick(secondButtonAction, includeCheckbox, dialog, v));
                    }
                }
                // The third button takes the second slot.
                if ((thirdButton != null) && (thirdButton.length() > 0)) {
                    ((TextView) view.findViewById(R.id.alignInfoButton2Txt)).setText(thirdButton);
                    (view.findViewById(R.id.alignInfoButton2Txt)).setOnClickListener(v -> onThirdButtonClick(thirdButtonAction, includeCheckbox, dialog, v));
                }
            }
        }

        // This check sits outside the else but excludes the branches above, since 3 is neither 1
        // nor 2, and all three labels are known to be non-empty here. A count of 0 matches none of
        // the branches.
        if (numExistingButtons == 3) {
            view.findViewById(R.id.alignInfoButton).setVisibility(View.GONE);
            view.findViewById(R.id.threeButtons).setVisibility(View.VISIBLE);

            ((TextView) view.findViewById(R.id.firstTripleAlignInfoButtonTxt)).setText(firstButton);
            (view.findViewById(R.id.firstTripleAlignInfoButtonTxt)).setOnClickListener(v -> onFirstTripleButtonClick(firstButtonAction, includeCheckbox, dialog, v));

            ((TextView) view.findViewById(R.id.secondTripleAlignInfoButtonTxt)).setText(secondButton);
            (view.findViewById(R.id.secondTripleAlignInfoButtonTxt)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onSecondTripleButtonClick(secondButtonAction, includeCheckbox, dialog, v);
                }
            });
            ((TextView) view.findViewById(R.id.thirdTripleAlignInfoButtonTxt)).setText(thirdButton);
            (view.findViewById(R.id.thirdTripleAlignInfoButtonTxt)).setOnClickListener(v -> onThirdTripleButtonClick(thirdButtonAction, includeCheckbox, dialog, v));
        }

        // The checkbox is shown only when requested, which is also the only case where the
        // handlers read it.
        if (includeCheckbox) { view.findViewById(R.id.checkBoxTxt).setVisibility(View.VISIBLE); }

        dialog.setView(view);
        // Non-cancelable, so back presses and outside taps cannot close the dialog without a
        // button handler running.
        dialog.setCancelable(false);
        dialog.show();
    }
    
    /**
     * Handles the single-button case. It finds the first non-empty label in the same order used to
     * pick the shown label and runs only that button's action, with the checkbox state or false as
     * parameter. The dialog is dismissed in every case.
     */
    private static void onAvailableButtonClick(final String firstButton, final ParameterizedRunnable firstButtonAction, final boolean includeCheckbox, final String secondButton, final ParameterizedRunnable secondButtonAction, final String thirdButton, final ParameterizedRunnable thirdButtonAction, final AlertDialog dialog, final View v) {
        if ((firstButton != null) && (firstButton.length() > 0)) {
            if (firstButtonAction != null) {
                firstButtonAction.parameter = (includeCheckbox ? ((CheckBox) v.getRootView().findViewById(R.id.checkBoxTxt)).isChecked() : false);
                firstButtonAction.run();
            }
        }
        else {
            if ((secondButton != null) && (secondButton.length() > 0)) {
                if (secondButtonAction != null) {
                    secondButtonAction.parameter = (includeCheckbox ? ((CheckBox) v.getRootView().findViewById(R.id.checkBoxTxt)).isChecked() : false);
                    secondButtonAction.run();
                }
            }
            else {
                if ((thirdButton != null) && (thirdButton.length() > 0)) {
                    if (thirdButtonAction != null) {
                        thirdButtonAction.parameter = (includeCheckbox ? ((CheckBox) v.getRootView().findViewById(R.id.checkBoxTxt)).isChecked() : false);
                        thirdButtonAction.run();
                    }
                }
            }
        }
        dialog.dismiss();
    }

    /**
     * Handles slot one of the two-button layout when firstButton is present.
     */
    private static void onFirstButtonClick(final ParameterizedRunnable firstButtonAction, final boolean includeCheckbox, final AlertDialog dialog, final View v) {
        if (firstButtonAction != null) {
            firstButtonAction.parameter = (includeCheckbox ? ( (CheckBox) v.getRootView().findViewById(R.id.checkBoxTxt)).isChecked() : false);
            firstButtonAction.run();
        }
        dialog.dismiss();
    }

    /**
     * Handles slot one when firstButton is missing and secondButton takes its place.
     */
    private static void onSecondButtonClick(final ParameterizedRunnable secondButtonAction, final boolean includeCheckbox, final AlertDialog dialog, final View v) {
        if (secondButtonAction != null) {
            secondButtonAction.parameter = (includeCheckbox ? ( (CheckBox) v.getRootView().findViewById(R.id.checkBoxTxt)).isChecked() : false);
            secondButtonAction.run();
        }
        dialog.dismiss();
    }

    /**
     * Handles slot two for secondButton when firstButton is present. Its steps match
     * onSecondButtonClick; only the slot differs.
     */
    private static void onSecondButtonAltClick(final ParameterizedRunnable secondButtonAction, final boolean includeCheckbox, final AlertDialog dialog, final View v) {
        if (secondButtonAction != null) {
            secondButtonAction.parameter = (includeCheckbox ? ( (CheckBox) v.getRootView().findViewById(R.id.checkBoxTxt)).isChecked() : false);
            secondButtonAction.run();
        }
        dialog.dismiss();
    }

    /**
     * Handles slot two for thirdButton in the two-button layout.
     */
    private static void onThirdButtonClick(final ParameterizedRunnable thirdButtonAction, final boolean includeCheckbox, final AlertDialog dialog, final View v) {
        if (thirdButtonAction != null) {
            thirdButtonAction.parameter = (includeCheckbox ? ( (CheckBox) v.getRootView().findViewById(R.id.checkBoxTxt)).isChecked() : false);
            thirdButtonAction.run();
        }
        dialog.dismiss();
    }

    /**
     * Handles the first button of the three-button row.
     */
    private static void onFirstTripleButtonClick(final ParameterizedRunnable firstButtonAction, final boolean includeCheckbox, final AlertDialog dialog, final View v) {
        if (firstButtonAction != null) {
            firstButtonAction.parameter = (includeCheckbox ? ( (CheckBox) v.getRootView().findViewById(R.id.checkBoxTxt)).isChecked() : false);
            firstButtonAction.run();
        }
        dialog.dismiss();
    }
}
