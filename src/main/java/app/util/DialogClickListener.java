/*
 * Holds ten values given at construction. For each click on the dialog it is set on, it forwards
 * them, with the DialogInterface and the clicked index, to the static AppUtils.onChooserClick.
 */
package app.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

public final class DialogClickListener implements DialogInterface.OnClickListener {
  public final View view;

  public final String title;

  public final String message;

  public final AppUtils.ShareTarget[] actions;

  public final Intent intent;

  public final Uri uri;

  public final Runnable callback;

  public final int requestCode;

  public final Context context;

  public final String sourceName;

  public DialogClickListener(View view, String title,
                      String message, AppUtils.ShareTarget[] actions,
                      Intent intent, Uri uri,
                      Runnable callback, int requestCode,
                      Context context, String sourceName) {
    this.view = view;
    this.title = title;
    this.message = message;
    this.actions = actions;
    this.intent = intent;
    this.uri = uri;
    this.callback = callback;
    this.requestCode = requestCode;
    this.context = context;
    this.sourceName = sourceName;
  }

  @Override
  public final void onClick(DialogInterface dialog, int i) {
    // The listener does no work itself. i is the which-argument of
    // DialogInterface.OnClickListener, a button constant or list position, and is passed on
    // unchanged in the last slot.
    AppUtils.onChooserClick(
      view, title,
        message, actions, intent,
         uri,
         callback, requestCode,
         context, sourceName,
         dialog, i
    );
  }
}
