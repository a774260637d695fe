/*
 * Shows a text overlay as a TextView inside the sticker frame and keeps its TextOverlayFilterModel
 * in step with it. Each style setter writes the new value into the model's Font first and then
 * into the TextView. The setters that can change the text's size (text, font, font size) also call
 * remeasure, so the model's size and textAreaSize follow the laid-out text. initGestureDetector
 * inflates the layout and holds applyModel back until the first layout with a positive width.
 * seekTo hides the text outside its duration and otherwise moves it. preProcessOverlayFilterModel
 * drops an empty text and scales the font to the output's pixels.
 */
package com.briderio.overlayvideoimage.components.sticker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.briderio.overlayvideoimage.R;
import com.briderio.overlayvideoimage.models.FilterDuration;
import com.briderio.overlayvideoimage.models.SerializablePoint;
import com.briderio.overlayvideoimage.models.overlay.OverlayMovementModel;
import com.briderio.overlayvideoimage.models.overlay.text_overlay.Font;
import com.briderio.overlayvideoimage.models.gallery.VisualMediaModel;
import com.briderio.overlayvideoimage.models.overlay.OverlayFilterModel;
import com.briderio.overlayvideoimage.models.overlay.text_overlay.TextOverlayFilterModel;

import app.gallery.StickerOverlayFragment;
import app.history.HistoryActionType;
import app.util.FontProvider;

/**
 * A text overlay on the canvas: the text in its font, size, colours and opacity, placed and timed
 * by its TextOverlayFilterModel, which every change here updates.
 */
public class TextStickerView extends BaseStickerView {
    /**
     * A size in pixels, since applyModel and setTextFontSize pass sizes as COMPLEX_UNIT_PX.
     */
    private static final float DEFAULT_TEXT_SIZE = 48f;
    /**
     * Five seconds in milliseconds, the default time a new text stays on screen.
     */
    private static final long DEFAULT_LENGTH = 5000;

    public TextStickerView(Context context) {
        super(context);
    }

    private TextOverlayFilterModel textModel() {
        return (TextOverlayFilterModel) filterModel;
    }

    private TextView textView() {
        return (TextView) contentView;
    }

    /** A new text sticker shown from startTime for five seconds (or to the end of the base). */
    public void initTextSticker(String text, long startTime, long baseMediaDuration, StickerOverlayFragment fragment) {
        // A null text becomes "", so later getText().length() calls get a string. The default
        // style is white text with background 0, which means none.
        TextOverlayFilterModel model = new TextOverlayFilterModel(text == null ? "" : text,
                new Font(FontProvider.getDefaultFontName(), DEFAULT_TEXT_SIZE, Color.WHITE, 0));
        FilterDuration duration = new FilterDuration();
        duration.StartTime = startTime;
        // Capped at the base's length when that is known. Start 2000 with base 4000 gives
        // min(4000, 7000) = 4000. Base 0 (unknown) gives 7000.
        duration.EndTime = baseMediaDuration > 0 ? Math.min(baseMediaDuration, startTime + DEFAULT_LENGTH) : startTime + DEFAULT_LENGTH;
        model.duration = duration;
        model.totalDuration = baseMediaDuration;
        bindModel(model, fragment);
    }

    @Override
    protected void initGestureDetector(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // With this as root, inflate attaches the layout to this view and returns this, so
            // view is the sticker itself.
            View view = inflater.inflate(R.layout.view_text_sticker, this);
            contentView = view.findViewById(R.id.textStickerContent);
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Layout can run before sizes are known, and applyModel's centring would then
                    // use widths of 0. The listener stays registered until a layout gives a
                    // positive width.
                    if (view.getWidth() <= 0) {
                        return;
                    }
                    // Removed before applyModel, whose remeasure sets new layout params and so
                    // causes another layout pass.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    active = enabled;
                    applyModel();
                    refreshButtons();
                    restoreModelState();
                    // The text only takes touches once the model has been shown and placed.
                    contentView.setOnTouchListener(TextStickerView.this);
                    invalidate();
                }
            });
            // A FrameLayout skips its own drawing by default, and this turns drawing back on.
            setWillNotDraw(false);
        }
        super.initGestureDetector(context);
    }

    /** Shows the model: text, style, place, flips. */
    private void applyModel() {
        TextOverlayFilterModel model = textModel();
        Font style = model.getTextStyle();
        textView().setText(model.getText());
        textView().setTextSize(TypedValue.COMPLEX_UNIT_PX, style.getTextSize());
        textView().setTextColor(style.getColor());
        textView().setBackgroundColor(style.getBackgroundColor());
        // Model alpha 0-255 becomes view alpha 0-1, so 128 gives about 0.50.
        textView().setAlpha(style.getAlpha() / 255f);
        Typeface typeface = FontProvider.getTypeface(getContext(), style.getFontName());
        // When the font can't be loaded, the TextView keeps the typeface it has.
        if (typeface != null) {
            textView().setTypeface(typeface);
        }
        if (model.position != null) {
            getStickerView().setX(model.position.x);
            getStickerView().setY(model.position.y);
        } else {
            // Centred when the model has no position yet. In a 1080-wide frame a 400-wide text
            // gets x = 340. A text wider than the frame is clamped to 0.
            getStickerView().setX(Math.max(0, (getWidth() - getStickerView().getWidth()) / 2f));
            getStickerView().setY(Math.max(0, (getHeight() - getStickerView().getHeight()) / 2f));
        }
        // A flip is a scale of -1 around the TextView's pivot.
        getStickerView().setScaleX(model.flipHorizontal ? -1f : 1f);
        getStickerView().setScaleY(model.flipVertical ? -1f : 1f);
        remeasure();
    }

    /** The model's size and text area follow the text as laid out. */
    private void remeasure() {
        // UNSPECIFIED lets the text take its natural width and height, with no wrapping limit from
        // the parent.
        textView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        SerializablePoint size = new SerializablePoint(textView().getMeasuredWidth(), textView().getMeasuredHeight());
        // Fixing the layout params to the measured size keeps the view exactly as big as its text.
        // The same point object becomes both size and textAreaSize, so a change to its fields
        // shows in both.
        textView().setLayoutParams(new FrameLayout.LayoutParams(size.x, size.y));
        filterModel.size = size;
        textModel().textAreaSize = size;
    }

    /** Shows the model's text again (after the text editor changed it) and records it. */
    public void applyEditedText() {
        // Re-applies the model's current text, which also remeasures, and only then reports it for
        // history.
        setOverlayText(textModel().getText());
        if (stickerListener != null) {
            stickerListener.onStickerAttributeChanged(HistoryActionType.TEXT, getModelId(), textModel().getText(), this);
        }
    }

    /** The top of the text inside the canvas. */
    public int getTopPosition() {
        // getStickerView is the TextView, so this is its y inside the sticker frame.
        return (int) getStickerView().getY();
    }

    public void setOverlayText(String text) {
        textModel().setText(text);
        textView().setText(text);
        remeasure();
    }

    /** A colour as "#RRGGBB" for the text, or for its background ("" clears the background). */
    public void setTextColor(String color, boolean background) {
        // A null or empty string gives 0, which is fully transparent. Color.parseColor throws
        // IllegalArgumentException for a string it doesn't know.
        int value = color == null || color.length() == 0 ? 0 : Color.parseColor(color);
        if (background) {
            textModel().getTextStyle().setBackgroundColor(value);
            textView().setBackgroundColor(value);
        } else {
            textModel().getTextStyle().setColor(value);
            textView().setTextColor(value);
        }
    }

    /** The opacity, 0 to 255. */
    public void setOpacity(int alpha) {
        textModel().getTextStyle().setAlpha(alpha);
        // No remeasure here, since opacity doesn't change the text's size.
        textView().setAlpha(alpha / 255f);
    }

    public void setFont(Typeface typeface, String fontName) {
        // The name is stored even when the typeface is null; the view then keeps its current
        // typeface.
        textModel().getTextStyle().setFontName(fontName);
        if (typeface != null) {
            textView().setTypeface(typeface);
        }
        remeasure();
    }

    /** Sets the font by its name, loading it when no typeface is given. */
    public void restoreFont(Typeface typeface, String fontName) {
        setFont(typeface != null ? typeface : FontProvider.getTypeface(getContext(), fontName), fontName);
    }

    public void setTextFontSize(float size) {
        textModel().getTextStyle().setTextSize(size);
        textView().setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        remeasure();
    }

    public void increaseTextSize() {
        // One pixel per step.
        setTextFontSize(textModel().getTextStyle().getTextSize() + 1);
    }

    public void decreaseTextSize() {
        float size = textModel().getTextStyle().getTextSize();
        // Keeps the size at 1 px or more. At 1.5 px, 0.5 would fall below that, so nothing
        // changes.
        if (size - 1 >= 1) {
            setTextFontSize(size - 1);
        }
    }

    public void setTiming(long startTime, long endTime) {
        // The duration is created on demand for a model that has none.
        if (filterModel.duration == null) {
            filterModel.duration = new FilterDuration();
        }
        filterModel.duration.StartTime = startTime;
        filterModel.duration.EndTime = endTime;
    }

    public void setMovement(OverlayMovementModel movement) {
        filterModel.movement = movement;
        // The container size comes from the parent, so a resting point and distance are set only
        // when the parent is a FrameLayout. Otherwise the movement is stored as given.
        if (movement != null && getParent() instanceof FrameLayout) {
            movement.scrollArea = filterModel.size;
            // The resting point is the TextView's current place. For right-to-left in a 1080-wide
            // container, x 300 gives a distance of 780.
            movement.setPosition(new SerializablePoint((int) getStickerView().getX(), (int) getStickerView().getY()),
                    ((FrameLayout) getParent()).getWidth(), ((FrameLayout) getParent()).getHeight());
        }
    }

    @Override
    public View getStickerView() {
        // The TextView, not this frame, is the view that is moved, flipped and measured.
        return contentView;
    }

    /**
     * The views are built in initGestureDetector, so there is nothing left to do here.
     */
    @Override
    public void initViews() {
    }

    /** A text keeps the settings' time and movement; the media settings don't apply to it. */
    @Override
    public void onSettingsSaved(long start, long end, boolean fitOrContinue, boolean muteAudio, int speed, int volume,
                                OverlayMovementModel movement, boolean flipVertical, boolean flipHorizontal) {
        setTiming(start, end);
        setMovement(movement);
    }

    /** An empty text has nothing to draw, so it goes into no result. */
    @Override
    public OverlayFilterModel preProcessOverlayFilterModel(VisualMediaModel visualMediaModel, float scaleX, float scaleY, int mediaType) {
        // Returning before the base call leaves an empty text's model unchanged.
        if (textModel().getText().length() == 0) {
            return null;
        }
        OverlayFilterModel model = super.preProcessOverlayFilterModel(visualMediaModel, scaleX, scaleY, mediaType);
        // the text's size and area in the media's pixels, as its place and box
        Font style = textModel().getTextStyle();
        // This changes the model's own Font: with scaleX 2, a 48 px font becomes 96 px.
        style.setTextSize(style.getTextSize() * scaleX);
        // The text area takes the size the base computed for the output.
        textModel().textAreaSize = model.size;
        return model;
    }

    /** A text has no media to trim. */
    @Override
    public void onTrimSelected(long trimStart, long trimEnd) {
    }

    @Override
    public void seekTo(long position, boolean toggledFixedView) {
        FilterDuration duration = filterModel.duration;
        // A missing duration means always shown, and an EndTime of 0 or less means no end. With
        // start 1000 and end 0, position 500 is hidden and 9000 is shown.
        boolean shown = duration == null || (position >= duration.StartTime && (duration.EndTime <= 0 || position <= duration.EndTime));
        // setHidden is called only when visibility actually changes.
        if (shown == isHidden()) {
            setHidden(!shown);
        }
        if (shown) {
            // Only a shown text is moved along its movement.
            updateAnimatedPosition(toggledFixedView, position);
        }
    }
}
