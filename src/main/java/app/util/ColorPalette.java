/*
 * Builds the fixed list of color choices from hex strings, through one static call that needs no
 * instance.
 */
package app.util;

import app.model.ColorItem;

import java.util.ArrayList;

/**
 * Holds no state. The palette exists only as the sequence of entries written in getColors, so
 * changing the palette means editing that method.
 */
public class ColorPalette {
    /**
     * Returns a new list with the ColorItem objects of the palette.
     * @return A list of the palette's ColorItem objects.
     */
    public static ArrayList<ColorItem> getColors() {
        // A new list and new ColorItem objects are made on every call, so a caller may reorder,
        // remove or add entries without changing what the next caller gets. Entries keep insertion
        // order: index 0 is the first string added below and index 48 is the last, giving 49
        // entries. Any code that stores a palette position depends on this order staying the same.
        ArrayList<ColorItem> colors = new ArrayList<ColorItem>();
        colors.add(new ColorItem("#FFFFFF"));
        colors.add(new ColorItem("#BBBBBB"));
        colors.add(new ColorItem("#4E4E4E"));
        colors.add(new ColorItem("#212121"));
        colors.add(new ColorItem("#000000"));
        colors.add(new ColorItem("#FAD8CE"));
        colors.add(new ColorItem("#FCAA9f"));
        colors.add(new ColorItem("#BF3246"));
        colors.add(new ColorItem("#C01B26"));
        colors.add(new ColorItem("#FCF4CA"));
        colors.add(new ColorItem("#F7E974"));
        colors.add(new ColorItem("#E9B35C"));
        colors.add(new ColorItem("#EF8242"));
        colors.add(new ColorItem("#DE421D"));
        colors.add(new ColorItem("#FDF1F1"));
        colors.add(new ColorItem("#FBE1E4"));
        colors.add(new ColorItem("#F5A3BA"));
        colors.add(new ColorItem("#F263A0"));
        colors.add(new ColorItem("#EC257A"));
        colors.add(new ColorItem("#E5D4E7"));
        colors.add(new ColorItem("#CFA3D8"));
        colors.add(new ColorItem("#B360AF"));
        colors.add(new ColorItem("#9D318E"));
        colors.add(new ColorItem("#63038C"));
        colors.add(new ColorItem("#A5CFF8"));
        colors.add(new ColorItem("#8CA8EA"));
        colors.add(new ColorItem("#3D5AA9"));
        colors.add(new ColorItem("#231F89"));
        colors.add(new ColorItem("#240082"));
        colors.add(new ColorItem("#B1E6F5"));
        colors.add(new ColorItem("#93E1FE"));
        colors.add(new ColorItem("#4AAECF"));
        colors.add(new ColorItem("#3E87BF"));
        colors.add(new ColorItem("#223E7E"));
        colors.add(new ColorItem("#E0EEE9"));
        colors.add(new ColorItem("#B7D1C5"));
        colors.add(new ColorItem("#61B09C"));
        colors.add(new ColorItem("#3C887B"));
        colors.add(new ColorItem("#27674E"));
        colors.add(new ColorItem("#D3E8A6"));
        colors.add(new ColorItem("#ADD187"));
        colors.add(new ColorItem("#A2B339"));
        colors.add(new ColorItem("#6E852B"));
        colors.add(new ColorItem("#3C6331"));
        colors.add(new ColorItem("#E2DAC0"));
        colors.add(new ColorItem("#D2C593"));
        colors.add(new ColorItem("#9E835B"));
        colors.add(new ColorItem("#6D4730"));
        colors.add(new ColorItem("#3C3129"));
        // The returned list is never null and never empty.
        return colors;
    }
}
