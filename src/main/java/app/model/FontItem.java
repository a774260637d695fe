package app.model;

/**
 * One font of the font list: its name (as FontProvider knows it) and whether it is the one
 * selected.
 */
public class FontItem {
    public String fontName;
    public boolean selected;

    public FontItem(String fontName) {
        this.fontName = fontName;
    }
}
