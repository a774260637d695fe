/*
 * Stores six values at construction. When the tooltip's PopupWindow is dismissed, it passes all of
 * them unchanged, in constructor order, to the static DivTooltipController.b. The fields are
 * public and final, so they are fixed once the listener exists.
 */
package app.tooltip;

import android.view.View;
import android.widget.PopupWindow;

import com.yandex.div.core.tooltip.DivTooltipController;
import com.yandex.div.core.view2.Div2View;
import com.yandex.div.core.view2.a_2;
import com.yandex.div2.DivTooltip;

public final class TooltipDismissListener implements PopupWindow.OnDismissListener {
    public final DivTooltipController controller;

    public final DivTooltip tooltip;

    public final a_2 bindingContext;

    public final View anchorView;

    public final Div2View divView;

    public final View contentView;

    public TooltipDismissListener(
            DivTooltipController controller, DivTooltip tooltip,
            a_2 bindingContext, View anchorView,
            Div2View divView, View contentView) {
        this.controller = controller;
        this.tooltip = tooltip;
        this.bindingContext = bindingContext;
        this.anchorView = anchorView;
        this.divView = divView;
        this.contentView = contentView;
    }

    @Override
    public final void onDismiss() {
        // The controller goes in as the first argument of a static call rather than acting as the
        // receiver.
        DivTooltipController.b(controller, tooltip, bindingContext, anchorView, divView, contentView);
    }
}
