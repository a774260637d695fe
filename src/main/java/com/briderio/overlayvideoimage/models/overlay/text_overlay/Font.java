/*
 * Holds a text overlay's style as plain mutable values behind getters and setters. TextStickerView
 * copies each value into its TextView, passing the size as pixels and dividing alpha by 255, and
 * multiplies textSize by the export scale. It is serializable with a fixed version, so it is saved
 * along with its TextOverlayFilterModel.
 */
package com.briderio.overlayvideoimage.models.overlay.text_overlay;

import java.io.Serializable;

/**
 * The style of a text overlay: font, size in pixels, text colour, background colour (0 for none)
 * and opacity 0-255.
 */
public class Font implements Serializable {
    private static final long serialVersionUID = 1L;

    private String fontName;
    private float textSize;
    private int color;
    /**
     * 0 is a fully transparent colour, so 0 means no background.
     */
    private int backgroundColor;
    /**
     * Starts fully opaque, since the constructor takes no alpha; change it with setAlpha.
     */
    private int alpha = 255;

    public Font(String fontName, float textSize, int color, int backgroundColor) {
        this.fontName = fontName;
        this.textSize = textSize;
        this.color = color;
        this.backgroundColor = backgroundColor;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }
}
