/*
 * Utility helpers for the overlay-media app: unit and text conversion, duration formatting, crash
 * logging, toasts, app storage folders, a remembering app chooser, a short list of recent media,
 * and media-size probing. Most helpers use the OverlayMediaApplication singleton as their Context,
 * so that singleton must exist before they run. Every storage folder is built under
 * getMediaDirectory. In the chooser, showAppChooser either launches the remembered app at once or
 * shows a dialog, and onChooserClick hands a tapped row to launchSelectedTarget. Both launch paths
 * share PreferencesStore keys: the remembered package under "action,mimeType" and the last-used
 * app under one fixed key.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.resources.DebugFlags;

import com.briderio.overlayvideoimage.OverlayMediaApplication;
import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.models.MediaMetaData;
import com.briderio.overlayvideoimage.models.MediaSelectionColumns;
import com.briderio.overlayvideoimage.models.gallery.GalleryContentModel;
import com.briderio.overlayvideoimage.models.gallery.VisualMediaModel;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Only static helpers and the nested ShareTarget holder; the class keeps no state of its own and
 * stores shared values in PreferencesStore or in the application object.
 */
public class AppUtils {

    /**
     * applyDimension multiplies dp by the display density, and the cast drops the fraction; for
     * example 10 dp at density 2.75 gives 27.5, returned as 27.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = OverlayMediaApplication.getInstance().getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    /**
     * str must not be null, because trim is called before parsing; surrounding spaces are
     * accepted, so " 3.5 " returns true, while "abc" makes parseDouble throw and returns false.
     */
    public static boolean isDecimal(String str) {
        try {
            Double.parseDouble(str.trim());
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Only the fully mounted state counts; states such as read-only mounted or removed return
     * false.
     */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * densityDpi / 160 is the density factor, so on a 480 dpi screen an input of 2 returns 6.
     */
    public static float densityScale(float densityScale, Context appContext) {
        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        return densityScale * (metrics.densityDpi / 160f);
    }

    /**
     * Values outside the int range fail parseInt and return false, so "3000000000" is not an
     * integer here even though it is a whole number.
     */
    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isRtl(Context p_Context) {
        return p_Context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Any device_type value other than "PHONE" (compared ignoring case) counts as a tablet,
     * including a misspelled or empty value.
     */
    public static boolean isTablet(Context p_Context) {
        return !p_Context.getResources().getString(R.string.device_type).equalsIgnoreCase("PHONE");
    }

    public static Locale getUsLocale() {
        return Locale.US;
    }

    /**
     * Hours, minutes and seconds are each taken from what remains after the larger unit is
     * removed, and leftover milliseconds are dropped; 3,725,000 ms gives 1 h, 2 min, 5 s, so
     * "01:02:05", while 65,000 ms has no hours and gives "01:05".
     */
    @SuppressLint("DefaultLocale")
    public static String formatDuration(long p_Duration) {

        // A negative duration short-circuits to "00" instead of a minutes:seconds string.
        if (p_Duration < 0) {
            return "00";
        }

        long hours = TimeUnit.MILLISECONDS.toHours(p_Duration);
        long mins = TimeUnit.MILLISECONDS
                .toMinutes(p_Duration - TimeUnit.HOURS.toMillis(hours));
        long secs = TimeUnit.MILLISECONDS.toSeconds(p_Duration - TimeUnit.HOURS.toMillis(hours)
                - TimeUnit.MINUTES.toMillis(mins));

        // The hour field appears only when hours are non-zero, and %02d pads but does not cap, so
        // 100 hours prints as "100:00:00".
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, mins, secs);
        }

        return String.format(Locale.US, "%02d:%02d", mins, secs);
    }

    /**
     * Records a non-fatal exception with Crashlytics; the app keeps running.
     */
    public static void reportException(Exception p_Exception) {
        FirebaseCrashlytics.getInstance().recordException(p_Exception);
    }

    /**
     * Adds a line to the Crashlytics log attached to later crash or non-fatal reports; many
     * failure paths in this class report through it.
     */
    public static void logError(String p_Message) {
        FirebaseCrashlytics.getInstance().log(p_Message);
    }

    @SuppressWarnings("SameParameterValue")
    public static void logDebug(String p_Message) {
    }

    /**
     * Stores the new toast on the application object before showing it, so the next
     * showToastWithCancel can cancel it; it is only reached through runOnUiThread, since toasts
     * must be created on the UI thread.
     */
    private static void showToastNow(String p_Message, int duration) {
        OverlayMediaApplication.getInstance().currentToast = Toast.makeText(OverlayMediaApplication.getInstance(), p_Message, duration);
        OverlayMediaApplication.getInstance().currentToast.show();
    }

    /**
     * Returns the fonts folder path even when it could not be created; a mkdirs failure is only
     * logged, together with whether storage permission is held.
     */
    public static String getFontsDirectory() {

        // Below the scoped-storage SDK level, and when debug flags are off, the name starts with a
        // dot so media scanners skip the folder; otherwise the visible name is used.
        File fontsDirectory = new File(getMediaDirectory() + File.separator
                + (!DebugFlags.enabled && Build.VERSION.SDK_INT < MediaHelper.getScopedStorageSdk() ? ".fonts" : "fonts"));

        if (!fontsDirectory.exists()) {
            if (!fontsDirectory.mkdirs()) {
                final boolean hasPermission = PremiumHelperBridge.hasAllPermissions(OverlayMediaApplication.getInstance(), MediaHelper.getStoragePermissions());
                logError("MKDirs call failed for getFontsExportDirectory:" + fontsDirectory.getAbsolutePath() + " hasPermission:" + hasPermission + " Permission:" + MediaHelper.getStoragePermissions());
            }
        }

        return fontsDirectory.getAbsolutePath();
    }

    /**
     * Same scheme as the fonts folder, for a trash folder under the media directory, again
     * returning the path whether or not mkdirs succeeded.
     */
    public static String getTrashDirectory() {

        File trashDirectory = new File(getMediaDirectory() + File.separator
                + (!DebugFlags.enabled && Build.VERSION.SDK_INT < MediaHelper.getScopedStorageSdk() ? ".trash" : "trash"));

        if (!trashDirectory.exists()) {
            if (!trashDirectory.mkdirs()) {
                final boolean hasPermission = PremiumHelperBridge.hasAllPermissions(OverlayMediaApplication.getInstance(), MediaHelper.getStoragePermissions());
                logError("MKDirs call failed for getTrashDirectory:" + trashDirectory.getAbsolutePath() + " hasPermission:" + hasPermission + " Permission:" + MediaHelper.getStoragePermissions());
            }
        }

        return trashDirectory.getAbsolutePath();
    }

    // Utility function to remove an element from an array
    static <T> T[] removeElement(T[] array, Object e) {
        // Only the first element equal to e is removed; if none matches, or the array is empty,
        // the same array instance is returned unchanged.
        int index = -1;
        if (array.length > 0) {
            for (int i = 0; i < array.length; i++) {
                // Equality is tested with the array element's equals, so each element visited must
                // be non-null.
                if (array[i].equals(e)) {
                    index = i;
                    break;
                }
            }

            if (index >= 0) {
                // Creating the copy from the runtime component type keeps it a real T[] of the
                // caller's class; a plain Object[] cast to T[] would fail once the caller stores
                // it as T[].
                T[] newArray = (T[]) Array.newInstance(array.getClass().getComponentType(), array.length - 1);
                if (newArray.length > 0) {
                    System.arraycopy(array, 0, newArray, 0, index);
                    // Worked case: [a, b, c] without b finds index 1, copies a, then copies 3-1-1
                    // = 1 element from position 2, giving [a, c]; a one-element array becomes an
                    // empty array and skips both copies.
                    System.arraycopy(array, index + 1, newArray, index, newArray.length - index);
                }

                return newArray;
            }
        }

        return array;
    }

    /**
     * Sets only the margin on the leading side (right in right-to-left layouts, left otherwise);
     * the other side keeps whatever value ivParams already held.
     */
    @SuppressLint("RtlHardcoded")
    public static void setStartMargin(Context activityContext, FrameLayout.LayoutParams ivParams, int margin) {
        int layoutDirection = activityContext.getResources().getConfiguration().getLayoutDirection();
        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            ivParams.rightMargin = margin;
        } else {
            ivParams.leftMargin = margin;
        }
    }

    /**
     * The earlier toast is cancelled on the calling thread right away, and the new one is posted
     * to the UI thread; if the application instance is null nothing is shown.
     */
    public static void showToastWithCancel(final String p_Message, @SuppressWarnings("SameParameterValue") int delay, final int duration) {
        if (OverlayMediaApplication.getInstance() != null) {

            // Cancel any pending toast
            if (OverlayMediaApplication.getInstance().currentToast != null) {
                OverlayMediaApplication.getInstance().currentToast.cancel();
            }

            OverlayMediaApplication.runOnUiThread(() -> showToastNow(p_Message, duration));
        }
    }

    /**
     * Launches the remembered app for this action and MIME type directly or, when there is none or
     * its launch fails, shows a dialog listing every matching activity. mimeType and
     * launchFailedMessage must be non-null, since their lengths are read. A resultCode of -1 means
     * no result is wanted; any other value requires context to be an Activity.
     */
    public static void showAppChooser(final Context context, final String action, final Uri data, final String mimeType,
                                      String title, final int resultCode, final Runnable intentSetup,
                                      final String launchFailedMessage, final Intent launchIntent) {

        // The remembered choice is keyed by "action,mimeType"; launchSelectedTarget stores just a
        // package name there, and an empty string means nothing is remembered.
        String rememberedApp = PreferencesStore.getPreference(action + "," + mimeType, "").toString();

        Intent queryIntent = new Intent(action);
        // An empty mimeType leaves the type unset, so matching relies on the action and data
        // alone.
        if (mimeType.length() > 0) {
            queryIntent.setType(mimeType);
        }

        if (data != null) {
            queryIntent.setData(data);
        }

        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which is what
        // startActivity with an implicit intent would also reach.
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(queryIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // With no matching activity the caller gets ActivityNotFoundException instead of an empty
        // chooser.
        if (resolveInfos.size() <= 0) {
            throw new ActivityNotFoundException();
        }

        ArrayList<ShareTarget> targets = new ArrayList<>();
        for (ResolveInfo info : resolveInfos) {

            // Launch the remembered app directly; if that fails it is still listed in the chooser
            if (rememberedApp.length() > 0 && info.activityInfo.packageName.equalsIgnoreCase(rememberedApp.split(",")[0])) {
                // A supplied launchIntent is reused and changed in place: its action, type, data,
                // class and flags are all overwritten here.
                Intent intent;
                if (launchIntent == null) {
                    intent = new Intent();
                } else {
                    intent = launchIntent;
                }

                intent.setAction(action);
                if (mimeType.length() > 0) {
                    intent.setType(mimeType);
                }

                if (data != null) {
                    intent.setData(data);
                }

                ActivityInfo activityInfo = info.activityInfo;
                intent.setClassName(activityInfo.packageName, activityInfo.name);
                // setFlags replaces any flags already on the intent, leaving only the read grant
                // so the target can open the content data.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (intentSetup != null) {
                    // intentSetup takes no arguments and runs after the intent is built but before
                    // launch, so it can only prepare state held elsewhere.
                    intentSetup.run();
                }

                try {
                    // -1 selects a plain start with no result; any other value goes to
                    // startActivityForResult, and the cast throws if context is not an Activity.
                    if (resultCode == -1) {
                        context.startActivity(intent);

                    } else {
                        ((Activity) context).startActivityForResult(intent, resultCode);
                    }

                    // The last-used app is saved as "package,class,label"; getLast3rdPartyAppName
                    // later splits this string on commas.
                    PreferencesStore.putPreference("PreferenceLast3rdPartyAppUsedForMediaSelection",
                            info.activityInfo.packageName + "," +
                                    info.activityInfo.name + "," +
                                    info.loadLabel(packageManager));
                    // Returning here skips the dialog entirely; when launch throws, control falls
                    // through and this app is added to the list like any other.
                    return;

                } catch (ActivityNotFoundException ex) {
                    // launchFailedMessage is a format string that receives the app label; an empty
                    // message suppresses the dialog, and the remembered choice is then kept.
                    if (launchFailedMessage.length() > 0) {
                        DialogUtils.showMessageDialogWithAction(context, "",
                                String.format(launchFailedMessage, info.loadLabel(packageManager)),
                                context.getString(R.string.Ok),
                                () -> AppUtils.logStartActionNotFound(action + "," + mimeType));
                    }
                } catch (SecurityException ex) {
                    if (launchFailedMessage.length() > 0) {
                        DialogUtils.showMessageDialogWithAction(context, "",
                                String.format(launchFailedMessage, info.loadLabel(packageManager)),
                                context.getString(R.string.Ok),
                                () -> AppUtils.logStartActionDenied(action + "," + mimeType));
                    }
                }
            }

            ActivityInfo activityInfo = info.activityInfo;
            String packageName = activityInfo.packageName;
            String className = activityInfo.name;
            CharSequence label;
            // This app gets a fixed label; other apps of the same vendor are left out
            if (packageName.equals("com.briderio.overlayvideoimage")) {
                // The chooser shows this app under a fixed resource string, not its launcher
                // label.
                label = context.getString(R.string.chooser_this_app);
            } else {
                if (packageName.startsWith("com.briderio")) {
                    continue;
                }
                label = info.loadLabel(packageManager);
            }

            // Icons are loaded once here and reused on every getView call through intentDatas.
            Drawable icon = info.loadIcon(packageManager);
            targets.add(new ShareTarget(label.toString(), icon, packageName, className));
        }

        // The array shares its order with the dialog rows, so a click index "which" maps directly
        // to intentDatas[which].
        final ShareTarget[] intentDatas = targets.toArray(new ShareTarget[targets.size()]);
        // The default ArrayAdapter view writes toString(), which is the label, into text1; getView
        // then adds the icon on the left.
        ArrayAdapter<ShareTarget> adapter = new ArrayAdapter<ShareTarget>(context, android.R.layout.select_dialog_item, android.R.id.text1, intentDatas) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View itemView = super.getView(position, convertView, parent);
                TextView textView = itemView.findViewById(android.R.id.text1);
                // density × 50 × 0.5 is 25 dp, so at density 3 the icon is 75 px square; the
                // padding below works out to 10 dp the same way.
                int iconSize = (int) (context.getResources().getDisplayMetrics().density * 50.0F * 0.5F);
                intentDatas[position].icon.setBounds(0, 0, iconSize, iconSize);
                textView.setCompoundDrawables(intentDatas[position].icon, null, null, null);
                textView.setCompoundDrawablePadding((int) (context.getResources().getDisplayMetrics().density * 20.0F * 0.5F));
                return itemView;
            }
        };

        // The custom view from dialog_app_chooser sits above the adapter rows and holds the
        // rememberAppChoice check box read by launchSelectedTarget.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        View chooseDialog = LayoutInflater.from(context).inflate(R.layout.dialog_app_chooser, null);
        builder.setView(chooseDialog);
        // The listener receives every launch parameter plus the dialog view, so the click path can
        // rebuild the same intent and read the check box.
        builder.setAdapter(adapter, new DialogClickListener(chooseDialog, action, mimeType, intentDatas, launchIntent, data,
                intentSetup, resultCode, context, launchFailedMessage));
        builder.create().show();
    }

    /**
     * Used as the OK action of the launch-failure dialog. It stores an empty value under the
     * remembered-choice key (action,mimeType), so the failed app is no longer launched directly.
     */
    private static void logStartActionNotFound(String key) {
        PreferencesStore.putPreference(key, "");
    }

    /**
     * OK action of the failure dialog when the direct launch threw SecurityException; it clears
     * the remembered choice the same way.
     */
    private static void logStartActionDenied(String key) {
        PreferencesStore.putPreference(key, "");
    }

    /**
     * OK action after a chooser-row launch threw ActivityNotFoundException; it clears the
     * remembered choice for that action and MIME type.
     */
    private static void logChooserActionNotFound(String key) {
        PreferencesStore.putPreference(key, "");
    }

    /**
     * OK action after a chooser-row launch threw SecurityException; it clears the remembered
     * choice as well.
     */
    private static void logChooserActionDenied(String key) {
        PreferencesStore.putPreference(key, "");
    }

    /**
     * From API 31 a PendingIntent must state its mutability, so callers combine this value with
     * their own flags; older levels get 0, adding nothing.
     */
    public static int getPendingIntentFlags() {

        if (Build.VERSION.SDK_INT >= 31) {
            return PendingIntent.FLAG_IMMUTABLE;

        } else {
            return 0;
        }
    }

    /**
     * Returns true when the current keyboard language, or else the default locale's language, is
     * one of fourteen listed codes; any unexpected exception returns false.
     */
    public static boolean isSupportedInputLanguage(Context p_Ctx) {

        String language;

        try {
            // getSystemService can return null, which is handled below by falling back to the
            // default locale.
            InputMethodManager imm = (InputMethodManager) p_Ctx.getSystemService(
                    Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                InputMethodSubtype ims = imm.getCurrentInputMethodSubtype();
                try {
                    // API 24+ returns a tag such as "en-US", while the older getLocale returns
                    // forms such as "en_US", which is why both separators are tested below; a null
                    // subtype throws and is caught here.
                    language = Build.VERSION.SDK_INT >= 24 ? ims.getLanguageTag().trim() : ims.getLocale().trim();
                } catch (Exception ex) {
                    language = null;
                }
            } else {
                language = null;
            }

            // The fallback is the locale's bare language code, for example "en", which only the
            // exact-match group can accept.
            if (language == null || language.equals("")) {
                language = Locale.getDefault().getLanguage().trim();
            }

            // Each language is accepted in three forms: with an underscore region, with a hyphen
            // region, or bare; "en_GB", "en-GB" and "en" all pass, while "english" does not.
            return language.startsWith("en_") || language.startsWith("es_") || language.startsWith("fr_") || language.startsWith("it_") || language.startsWith("nl_") || language.startsWith("pt_") || language.startsWith("ro_") || language.startsWith("ru_") || language.startsWith("vi_") || language.startsWith("uk_") || language.startsWith("pl_") || language.startsWith("de_") || language.startsWith("in_") || language.startsWith("cs_") ||
                    language.startsWith("en-") || language.startsWith("es-") || language.startsWith("fr-") || language.startsWith("it-") || language.startsWith("nl-") || language.startsWith("pt-") || language.startsWith("ro-") || language.startsWith("ru-") || language.startsWith("vi-") || language.startsWith("uk-") || language.startsWith("pl-") || language.startsWith("de-") || language.startsWith("in-") || language.startsWith("cs-") ||
                    language.equals("en") || language.equals("es") || language.equals("fr") || language.equals("it") || language.equals("nl") || language.equals("pt") || language.equals("ro") || language.equals("ru") || language.equals("vi") || language.equals("uk") || language.equals("pl") || language.equals("de") || language.equals("in") || language.equals("cs");

        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns the label part of the stored "package,class,label" string, or "" when nothing is
     * stored or the split does not give exactly three parts.
     */
    public static String getLast3rdPartyAppName() {

        String last3rdPartyApp = (String) PreferencesStore.getPreference("PreferenceLast3rdPartyAppUsedForMediaSelection", "");
        AppUtils.logError("GetLast3rdPartMediaSelectionAppName:" + last3rdPartyApp);
        if (last3rdPartyApp.length() > 0) {
            String[] values = last3rdPartyApp.split(",");
            // A label that itself holds a comma splits into more than three parts and therefore
            // yields "".
            if (values.length == 3) {
                return values[2];
            }
        }

        return "";
    }

    /**
     * Public entry for a tapped chooser row; it passes every argument unchanged to
     * launchSelectedTarget.
     */
    public static void onChooserClick(View chooseDialog, String action, String mimeType, ShareTarget[] intentDatas,
                                      Intent launchIntent, Uri data, Runnable intentSetup, int resultCode,
                                      Context context, String launchFailedMessage, DialogInterface dialog, int which) {
        launchSelectedTarget(chooseDialog, action, mimeType, intentDatas, launchIntent, data, intentSetup,
                resultCode, context, launchFailedMessage, dialog, which);
    }

    /**
     * Builds and starts the intent for row "which". The remembered choice is saved only when the
     * box is ticked, the last-used app only after a launch that does not throw, and a failure
     * shows a dialog whose OK clears the remembered choice.
     */
    private static void launchSelectedTarget(final View chooseDialog, final String action, final String mimeType, final ShareTarget[] intentDatas,
                                             final Intent launchIntent, final Uri data, final Runnable intentSetup,
                                             final int resultCode, final Context context, final String launchFailedMessage,
                                             final DialogInterface dialog, int which) {

        PremiumHelperBridge.ignoreNextAppStart();

        // The check box sits in the inflated dialog view, so chooseDialog must be the view built
        // in showAppChooser.
        final CheckBox rememberAppChoice = chooseDialog.findViewById(R.id.rememberAppChoice);
        if (rememberAppChoice.isChecked()) {
            // Only the package name is stored; showAppChooser later compares it to each match's
            // package, so any activity of that package that matches can be the one launched
            // directly.
            PreferencesStore.putPreference(action + "," + mimeType, intentDatas[which].packageName);
        }

        // The dialog is dismissed before the launch, so on failure the error dialog appears
        // without the chooser behind it.
        dialog.dismiss();

        Intent intent;
        if (launchIntent == null) {
            intent = new Intent();
        } else {
            intent = launchIntent;
        }

        intent.setAction(action);
        if (mimeType.length() > 0) {
            intent.setType(mimeType);
        }

        if (data != null) {
            intent.setData(data);
        }

        ShareTarget target = intentDatas[which];

        intent.setClassName(target.packageName, target.className);
        // As in the direct path, this replaces all flags on a reused launchIntent with just the
        // read grant.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (intentSetup != null) {
            intentSetup.run();
        }

        try {
            // Same resultCode rule as showAppChooser: -1 means startActivity, anything else needs
            // an Activity context.
            if (resultCode == -1) {
                context.startActivity(intent);

            } else {
                ((Activity) context).startActivityForResult(intent, resultCode);
            }

            // Saved only after the start call returns without an exception, in the same three-part
            // form that getLast3rdPartyAppName parses.
            PreferencesStore.putPreference("PreferenceLast3rdPartyAppUsedForMediaSelection",
                    intentDatas[which].packageName + "," +
                            intentDatas[which].className + "," +
                            intentDatas[which].label);

        } catch (ActivityNotFoundException ex) {
            // Even if the user just ticked remember, pressing OK here clears that key, so the
            // failing app is not launched directly next time.
            if (launchFailedMessage.length() > 0) {
                DialogUtils.showMessageDialogWithAction(context, "",
                        String.format(launchFailedMessage, intentDatas[which].label),
                        context.getString(R.string.Ok),
                        () -> AppUtils.logChooserActionNotFound(action + "," + mimeType));
            }
        } catch (SecurityException ex) {
            if (launchFailedMessage.length() > 0) {
                DialogUtils.showMessageDialogWithAction(context, "",
                        String.format(launchFailedMessage, intentDatas[which].label),
                        context.getString(R.string.Ok),
                        () -> AppUtils.logChooserActionDenied(action + "," + mimeType));

            }
        }
    }

    /**
     * Bijective base-26 letters like spreadsheet columns: 0 gives "A", 25 gives "Z", 26 gives
     * columnLetters(0) + "A" = "AA", 27 gives "AB"; negative input gives "".
     */
    public static String columnLetters(int n) {
        // Find letter corresponding to an integer
        String letters = "";
        // Integers less than 0 are invalid
        if (n < 0) {
            return letters;
        } else {
            // Recursively calling ourselves until columnLetters(-1) is reached
            return columnLetters((n / 26) - 1) + (char) ((n % 26) + 'A');
        }
    }

    /**
     * Keeps at most three recent items per media type, newest first, in PreferencesStore; a path
     * already present moves to the front instead of being added again.
     */
    public static <T extends GalleryContentModel> void addRecentModel(int mediaType, T model) {

        if (model == null) {
            return;
        }

        // Items are matched by path, so a model with no path cannot be recorded.
        if (model.path == null || model.path.length() == 0) {
            return;
        }

        // Only these four types are recorded. 86 uses the recent-images key, 89 the recent-GIFs
        // key, 85 the recent-audio key and 87 the recent-videos key.
        if (mediaType != 86 && mediaType != 87 && mediaType != 85 && mediaType != 89) {
            return;
        }

        // Set when the path is already in the list; the item was then moved, not duplicated.
        boolean alreadyRecorded = false;
        String key;
        if (mediaType == 86) {
            key = "PreferenceRecentImages";

        } else if (mediaType == 89) {
            key = "PreferenceRecentGIFs";
        } else {
            if (mediaType == 85) {
                key = "PreferenceRecentAudio";

            } else {
                key = "PreferenceRecentVideos";
            }
        }

        // null means the key has no stored list yet; a new list is started below.
        ArrayList<T> selectedItems = PreferencesStore.getArrayList(key);
        if (selectedItems != null) {
            int index = -1;
            // A stored entry with a null path, or of a type that is not T, throws while comparing;
            // that is treated as no match, so the model is added again at the front.
            try {
                for (int i = 0; i < selectedItems.size(); i++) {
                    if (selectedItems.get(i).path.equals(model.path)) {
                        index = i;
                        break;
                    }
                }
            } catch (Exception ignore) {
                // Treat as not found
            }

            if (index > -1) {
                // An item already at index 0 needs no move.
                if (index > 0) {
                    T item = selectedItems.get(index);
                    selectedItems.remove(index);
                    selectedItems.add(0, item);
                }
                alreadyRecorded = true;
            }

        } else {
            selectedItems = new ArrayList<>();
        }

        // Example: [A, B, C] plus B becomes [B, A, C]; then adding D gives [D, B, A, C] before
        // trimming.
        if (!alreadyRecorded) {
            selectedItems.add(0, model);
        }

        // Only one item is dropped per call, which is enough because at most one is added, so a
        // list of three stays at three; [D, B, A, C] becomes [D, B, A].
        if (selectedItems.size() > 3) {
            selectedItems.remove(selectedItems.size() - 1);
        }

        // The whole list is written back, including when only its order changed.
        PreferencesStore.putArrayList(key, selectedItems);
    }

    /**
     * Changes only the descendants; viewGroup's own enabled state is left as it was.
     */
    public static void setViewTreeEnabled(boolean enabled, ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            view.setEnabled(enabled);
            if (view instanceof ViewGroup) {
                setViewTreeEnabled(enabled, (ViewGroup) view);
            }
        }
    }

    /**
     * Copies assets/fonts/fontName to fontPath/fontName once; an existing file of that name is
     * kept and never checked or overwritten.
     */
    public static void copyFontAsset(String fontPath, String fontName) {

        final String assetFontName = "fonts/" + fontName;
        File file = new File(fontPath + File.separator + fontName);
        if (file.exists()) {
            return;
        }

        InputStream in = null;
        OutputStream out = null;

        try {

            in = OverlayMediaApplication.getInstance().getAssets().open(assetFontName);
            // Creating the output stream creates the target file, so from here on a failure can
            // leave a partial file.
            out = new FileOutputStream(file);

            // The copy goes in 1 KB chunks, writing only the byte count each read returned.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            AppUtils.logError("Error in copyFontAssetsFile: fontDirectory:" + fontPath + " fontName:" + fontName + " Message:" + e.getMessage());

        } catch (IOException f) {
            // After an IOException the partial file is deleted; otherwise the exists check above
            // would keep a truncated font forever.
            f.printStackTrace();
            AppUtils.logError("Error in copyFontAssetsFile: fontDirectory:" + fontPath + " fontName:" + fontName + " Message:" + f.getMessage());
            // a part copy is removed, so the next call copies the font again
            file.delete();

        } finally {
            // Each stream is closed separately, so a failure closing one still lets the other
            // close, and close errors are ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // NOOP
                }
            }
        }
    }

    public static void hideKeyboard(Context p_Context, View p_View) {
        InputMethodManager imm = (InputMethodManager) p_Context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Does nothing when either the service or the view is null; the view supplies the window
        // token of the keyboard to hide.
        if (imm != null && p_View != null) {
            imm.hideSoftInputFromWindow(p_View.getWindowToken(), 0);
        }
    }

    /**
     * Fills selectedItem.resolution as "WIDTHxHEIGHT" and returns the same object, or returns null
     * when no size can be read.
     */
    public static VisualMediaModel loadImageDimensions(Context p_Context, VisualMediaModel selectedItem) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is decoded, so no pixel memory is allocated; the size arrives in
            // outWidth and outHeight.
            options.inJustDecodeBounds = true;
            InputStream inputStream = p_Context.getContentResolver().openInputStream(selectedItem.uri);
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;
            // A stream the decoder cannot read leaves the sizes at -1 and returns null without
            // trying the ffmpeg fallback, which runs only when an exception is thrown.
            if (imageWidth != -1 && imageHeight != -1) {
                // For a 1920 × 1080 image the stored text is "1920x1080".
                selectedItem.setResolution(selectedItem.resolution = String.format("%sx%s", imageWidth, imageHeight));
                return selectedItem;
            }

            return null;

        } catch (Exception ex) {
            // The fallback reads the file by path, not by uri, so it needs selectedItem.path to
            // point at a readable file.
            try {
                MediaMetaData mediaMetaData = FfmpegMetadataReader.readMetaData(selectedItem.path);
                selectedItem.setResolution(selectedItem.resolution = String.format("%sx%s", mediaMetaData.VideoResolution.x, mediaMetaData.VideoResolution.y));
                return selectedItem;
            } catch (Exception f) {
                return null;
            }
        }
    }

    /**
     * Reads size, rotation, audio presence and, when needed, duration with MediaMetadataRetriever,
     * and falls back to the ffmpeg reader when that path throws; returns the updated item or null.
     */
    public static VisualMediaModel loadVideoDimensions(VisualMediaModel selectedItem) {

        int videoRotation;
        // Gathers the failure messages of both attempts so they reach the crash log together as
        // one entry.
        StringBuilder exceptions = new StringBuilder();
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(OverlayMediaApplication.getInstance(), selectedItem.uri);

            String extractedVideoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String extractedVideoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String extractedHasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);

            AppUtils.logDebug("getVideoDimensions MediaMetadataRetriever old = " + selectedItem.getDuration());
            // A stored duration of 900 ms or less is treated as unknown and read again from the
            // container.
            if (selectedItem.getDuration() <= 900) {
                String extractedVideoDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                if (extractedVideoDuration != null) {
                    // A duration string that does not parse as int throws and moves the work to
                    // the ffmpeg path.
                    long duration = Integer.parseInt(extractedVideoDuration);
                    if (duration > 0) {
                        selectedItem.setDuration(duration);
                    }
                }
            }

            AppUtils.logDebug("getVideoDimensions MediaMetadataRetriever updated = " + selectedItem.getDuration());

            // When either dimension is missing nothing is thrown, control skips the fallback, and
            // the method returns null.
            if (extractedVideoHeight != null && extractedVideoWidth != null) {
                selectedItem.setResolution(selectedItem.resolution = String.format("%sx%s", extractedVideoWidth, extractedVideoHeight));

                // Integer.parseInt(null) throws NumberFormatException, so a file with no rotation
                // key also moves to the ffmpeg path.
                videoRotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                selectedItem.rotation = videoRotation;

                boolean hasAudioStream = false;
                // The key is only present when the file has an audio track, so its presence alone
                // sets hasAudio.
                if (extractedHasAudio != null) {
                    hasAudioStream = true;
                }

                selectedItem.hasAudio = hasAudioStream;
                retriever.release();

                // If duration is still 900 ms or less, the throw hands over to ffmpeg, which then
                // replaces size, rotation, duration and audio as well.
                if (selectedItem.getDuration() > 900) {
                    return selectedItem;
                } else {
                    exceptions.append("Using ffmpeg to determine Duration \n");
                    throw new Exception("Use ffmpeg to determine Duration");
                }
            }
        } catch (Exception ex) {
            exceptions.append(ex.getMessage()).append(" \n");
            try {
                // A null result means ffmpeg found no data; the method then logs what it gathered
                // and returns null.
                MediaMetaData mediaMetaData = FfmpegMetadataReader.readMetaData(selectedItem.path);
                if (mediaMetaData != null) {

                    selectedItem.setResolution(selectedItem.resolution = String.format("%sx%s", mediaMetaData.VideoResolution.x, mediaMetaData.VideoResolution.y));

                    videoRotation = mediaMetaData.Rotation;
                    selectedItem.rotation = videoRotation;

                    AppUtils.logDebug("getVideoDimensions ffmpeg old = " + selectedItem.getDuration() + " new=" + mediaMetaData.VideoDuration);
                    // ffmpeg gives seconds, so 12.5 becomes 12,500 ms; the fraction below 1 ms is
                    // dropped by the cast.
                    selectedItem.setDuration((long) (1000 * mediaMetaData.VideoDuration));
                    // hasAudio here means an audio codec was found, unlike the key-presence test
                    // above.
                    boolean hasAudioStream = mediaMetaData.AudioCodec != null;

                    selectedItem.hasAudio = hasAudioStream;
                    return selectedItem;
                }

            } catch (Exception f) {
                exceptions.append("Utils getVideoDimensions method failed ").append(f.getMessage());
            }
        }

        // Nothing is logged when neither attempt recorded a message, for example when dimensions
        // were simply absent.
        if (exceptions.length() > 0) {
            AppUtils.logError(exceptions.toString());
        }

        return null;
    }

    /**
     * Image export folder "Images" inside the media directory; its path is returned even if mkdirs
     * failed, which is only logged.
     */
    private static String getImagesDirectory() {
        String directoryName = getMediaDirectory();
        File imagesDirectory = new File(directoryName + File.separator + "Images");

        if (!imagesDirectory.exists()) {
            if (!imagesDirectory.mkdirs()) {
                final boolean hasPermission = PremiumHelperBridge.hasAllPermissions(OverlayMediaApplication.getInstance(), MediaHelper.getStoragePermissions());
                logError("MKDirs call failed for getImagesExportDirectory:" + imagesDirectory.getAbsolutePath() + " hasPermission:" + hasPermission + " Permission:" + MediaHelper.getStoragePermissions());
            }
        }

        return imagesDirectory.getAbsolutePath();
    }

    /**
     * Video export folder "Videos" inside the media directory, created and logged the same way as
     * the images folder.
     */
    private static String getVideosDirectory() {
        String directoryName = getMediaDirectory();
        File videosDirectory = new File(directoryName + File.separator + "Videos");

        if (!videosDirectory.exists()) {
            if (!videosDirectory.mkdirs()) {
                final boolean hasPermission = PremiumHelperBridge.hasAllPermissions(OverlayMediaApplication.getInstance(), MediaHelper.getStoragePermissions());
                logError("MKDirs call failed for getVideosExportDirectory:" + videosDirectory.getAbsolutePath() + " hasPermission:" + hasPermission + " Permission:" + MediaHelper.getStoragePermissions());
            }
        }

        return videosDirectory.getAbsolutePath();
    }

    /**
     * File Utils
     **/

    public static Uri getMediaUri(Context context, int mediaType, File p_File) {

        // Looks up the MediaStore row whose data column equals this absolute path and returns its
        // content uri; otherwise it inserts the file if it exists, or returns null.
        final String mediaPath = p_File.getAbsolutePath();
        final MediaSelectionColumns selectionColumns = new MediaSelectionColumns(mediaType);

        Uri uri = null;
        // MediaSelectionColumns picks the collection uri and the id and data columns from
        // mediaType, so the same query serves each media type.
        Cursor cursor = context.getContentResolver().query(selectionColumns.getExternalContentURI(), new String[]{selectionColumns.getIDColumn()}, selectionColumns.getDataColumn() + "=? ", new String[]{mediaPath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(selectionColumns.getIDColumn());
            int imageId = cursor.getInt(columnIndex);
            // The content uri is the collection uri plus the row id; an id of 42 gives ".../42".
            uri = Uri.withAppendedPath(selectionColumns.getExternalContentURI(), String.valueOf(imageId));
        } else {
            // Insert into the media store in case this file is not in the media store
            if (p_File.exists()) {
                // Only the path is inserted; the returned uri is whatever insert gives, which can
                // be null.
                ContentValues values = new ContentValues();
                values.put(selectionColumns.getDataColumn(), mediaPath);
                uri = context.getContentResolver().insert(selectionColumns.getExternalContentURI(), values);
            }
        }
        // The cursor is closed on both the found and the insert paths.
        if (cursor != null)
            cursor.close();

        return uri;
    }

    /**
     * Only 86 maps to the images folder; every other type, 89 and 85 included, gets the videos
     * folder.
     */
    public static String getExportDirectory(int mediaType) {

        if (mediaType == 86) {
            return getImagesDirectory();
        }

        return getVideosDirectory();
    }

    public static void scanMediaFiles(Context context, String[] paths) {
        // A null MIME type array lets the scanner infer each type from the file.
        MediaScannerConnection.scanFile(context, paths, null, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {

            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                // When the scan produced no uri, a scan-file broadcast is sent for the same path,
                // and any error there is ignored.
                if (uri == null) {
                    try {
                        Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri contentUri = Uri.fromFile(new File(path));
                        i.setData(contentUri);
                        context.sendBroadcast(i);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Root of every folder in this class: app-private files storage from the scoped-storage SDK
     * level on, external storage root below it, each with an "Overlay Media" subfolder.
     */
    public static String getMediaDirectory() {

        File dataDir;
        if (Build.VERSION.SDK_INT >= MediaHelper.getScopedStorageSdk()) {
            dataDir = OverlayMediaApplication.getInstance().getFilesDir();

        } else {
            dataDir = Environment.getExternalStorageDirectory();
        }

        File exportDirectory = new File(dataDir.getAbsolutePath() + File.separator + "Overlay Media");
        if (!exportDirectory.exists()) {
            // A failed mkdirs is only logged with the permission state; callers still receive the
            // path.
            if (!exportDirectory.mkdirs()) {
                final boolean hasPermission = PremiumHelperBridge.hasAllPermissions(OverlayMediaApplication.getInstance(), MediaHelper.getStoragePermissions());
                logError("MKDirs call failed for getMediaExportDirectory:" + exportDirectory.getAbsolutePath() + " hasPermission:" + hasPermission + " Permission:" + MediaHelper.getStoragePermissions());
            }
        }

        return exportDirectory.getAbsolutePath();
    }

    /**
     * One chooser row: the label, icon, package and activity class of a matched activity, held in
     * intentDatas and read back by row index.
     */
    @SuppressWarnings("all")
    static class ShareTarget {

        public final String label;
        final Drawable icon;
        final String packageName;
        final String className;

        private ShareTarget(String label, Drawable icon, String packageName, @SuppressWarnings("SameParameterValue") String className) {
            this.label = label;
            this.icon = icon;
            this.packageName = packageName;
            this.className = className;
        }

        /**
         * ArrayAdapter writes toString() into the row's text view, so this is what makes the label
         * appear in the chooser.
         */
        @Override
        public String toString() {
            return this.label;
        }
    }
}
