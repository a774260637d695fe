/*
 * Produces a click listener that opens a new popup menu anchored to the clicked view and placed by
 * menuGravity. The listener from setListener receives each new menu in onShow and is told through
 * onDismiss when that menu closes. The last menu shown is kept in a field, and setters return the
 * builder so calls can be chained.
 */
package menu;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;

import popup.PopupDimens;
import popup.PopupStyles;

public class PopupBuilder   {

    private final Context context;
    private final View anchor;
    private final ViewGroup parent;
    private PopupListener listener;
    private  PopupMenu menu ;
    private int gravity = Gravity.TOP | Gravity.LEFT;
    private int offsetX = -1;
    private final int offsetXDefault;
    private final int offsetYDefault;
    private int alpha = 255;
    private int menuGravity = Gravity.BOTTOM | Gravity.LEFT;
    private int popupStyle = PopupStyles.DEFAULT_STYLE;
    private View[] hiddenViews = null;
    private View[] shownViews = null;

    private boolean dismissOnClick = false;

    public PopupBuilder(Context context, View anchor, ViewGroup parent) {
        this(context, anchor, parent, PopupDimens.DEFAULT_OFFSET_X, PopupDimens.DEFAULT_OFFSET_Y);
    }

    public PopupBuilder(Context context, View anchor, ViewGroup parent, int offsetXDefault, int offsetYDefault) {
        this.context = context;
        this.anchor = anchor;
        this.parent = parent;
        this.offsetXDefault = offsetXDefault;
        this.offsetYDefault = offsetYDefault;
    }

    /**
     * Builds a new PopupMenu on each click; onShow runs before popupMenu.b() is called and
     * onDismiss runs when the menu is dismissed.
     */
    private void showPopup(View v ) {
        // Each click creates a new menu, so items added in onShow never pile up from earlier
        // clicks.
        PopupMenu popupMenu = new PopupMenu(v.getContext(),v, menuGravity);

        if ( this.listener != null) {
            this.listener.onShow(popupMenu);
        }
        popupMenu.b();
        // The dismiss callback is attached only if a listener exists at show time. The lambda
        // reads the listener field when the menu closes, so a listener swapped in later is the one
        // that gets called.
        if ( this.listener != null)
            popupMenu.setOnDismissListener(dismissed -> this.listener.onDismiss());
        this.menu = popupMenu;
    }

    //Create  click listener
    public View.OnClickListener createClickListener() {
        // The returned listener holds this builder, so the settings in force at click time apply
        // to each menu shown.
        PopupBuilder this_ = this;
        return  v -> this_.showPopup(v);
    }


    public PopupBuilder setListener(PopupListener listener) {
        this.listener = listener;
        return this;
    }

    public PopupBuilder setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }
    /* LISTNERS*/
    public interface PopupListener {
            /**
             * Lets a caller implement only onShow, since onDismiss does nothing here.
             */
            abstract class EmptyPopupListener implements PopupListener {
                @Override
                public void onDismiss() {
                }
            }
            void onShow( PopupMenu popup);
            void onDismiss();
    }
}
