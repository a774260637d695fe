package com.briderio.overlayvideoimage.models.overlay.text_overlay;

import com.briderio.overlayvideoimage.models.SerializablePoint;
import com.briderio.overlayvideoimage.models.gallery.GalleryContentModel;
import com.briderio.overlayvideoimage.models.overlay.OverlayFilterModel;

/**
 * A text overlay: the text, its style and the area the text is fitted into.
 */
public class TextOverlayFilterModel extends OverlayFilterModel {
    private String text = "";
    private Font textStyle;
    public SerializablePoint textAreaSize;
    /** How far the text sits from the top of the canvas, for the editor's preview of it. */
    public int verticalOffset;

    public TextOverlayFilterModel(String text, Font textStyle) {
        mediaType = 90;
        // a text's content is named by the text, which the editor's restores copy into its title
        content = new GalleryContentModel(text, "", -1, 90);
        this.text = text;
        this.textStyle = textStyle;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** A text change recorded for history: the text typed last, which a redo of the add restores. */
    public void applyChange(String text) {
        setText(text);
    }

    public Font getTextStyle() {
        return textStyle;
    }
}
