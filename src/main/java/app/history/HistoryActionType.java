/*
 * Integer codes from 1 to 17, each distinct, naming kinds of undoable editor changes;
 * OverlayCallback.onStickerAttributeChanged takes one as its attribute.
 */
package app.history;

/**
 * The kinds of undoable editor steps.
 */
public class HistoryActionType {
    /**
     * A new kind needs a number not used here yet, or two kinds would be confused.
     */
    public static final int ADD = 1;
    public static final int MOVE = 2;
    public static final int RESIZE = 3;
    public static final int ROTATE = 4;
    public static final int ALPHA = 5;
    public static final int EDIT = 6;
    public static final int FILTER = 7;
    public static final int FILTER_INTENSITY = 8;
    public static final int FILTER_BLUR = 9;
    public static final int BACKGROUND = 10;
    public static final int COLOR = 11;
    public static final int STYLE = 12;
    public static final int FONT = 13;
    public static final int FONT_SIZE = 14;
    public static final int TEXT = 15;
    public static final int TEXT_COLOR = 16;
    public static final int TEXT_BACKGROUND_COLOR = 17;
}
