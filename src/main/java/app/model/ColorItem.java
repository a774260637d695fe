package app.model;

/**
 * One swatch of a colour palette: its "#RRGGBB" value and whether it is the one selected.
 */
public class ColorItem {
    public String color;
    public boolean selected;

    public ColorItem(String color) {
        this.color = color;
    }
}
