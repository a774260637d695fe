/*
 * Turns display font names into typefaces, creating each at most once in a shared cache. A
 * name-to-file table is built lazily on first use. Fixed entries name files in the fonts asset
 * folder. When the app's fonts directory exists, each entry in it is added under a name prefixed
 * with a vertical bar that maps to the file's absolute path. getTypeface picks the asset or file
 * route from that prefix, and getFontNames and getFontFileName read the same table.
 */
package app.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import com.briderio.overlayvideoimage.OverlayMediaApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class FontProvider {
    /**
     * Typefaces keyed by font name; the map is also the lock that serializes getTypeface.
     */
    private static final Hashtable<String, Typeface> _typefaceCache = new Hashtable<>();
    private static Map<String, String> fontFiles = null;
    private static List<String> fontNames = null;

    /**
     * If creation throws, the error is logged and null is returned with nothing cached, so a later
     * call for the same name tries again.
     */
    public static Typeface getTypeface(Context context, String fontName) {
        synchronized (_typefaceCache) {
            if(FontProvider.fontFiles == null)
                loadFontFiles();
            
            if (!_typefaceCache.containsKey(fontName))
            {
                try
                {
                    // Names with a leading bar map to absolute file paths; all other names map to
                    // file names under the fonts asset folder.
                    if(fontName.startsWith("|"))
                        _typefaceCache.put(fontName, Typeface.createFromFile(fontFiles.get(fontName)));
                    else
                        _typefaceCache.put(fontName, Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFiles.get(fontName)));
                }
                catch (Exception e)
                {
                    Log.e("FontProvider", "Could not get typeface " + fontName+ "' because " + e.getMessage());
                    return null;
                }
            }

            return _typefaceCache.get(fontName);
        }
    }
    public static Typeface getAppTypeface(String fontName) {
        return getTypeface(OverlayMediaApplication.getInstance(), fontName);
    }

    /**
     * Helvetica is one of the built-in keys, so it resolves through the asset route.
     */
    public static String getDefaultFontName() {
        return "Helvetica";
    }

    /**
     * The list is built from a HashMap key set, so its order is not sorted and custom names are
     * mixed in with built-in ones.
     */
    public static List<String> getFontNames() {
        if(FontProvider.fontNames == null)
            loadFontFiles();

        return FontProvider.fontNames;
    }

    public static String getFontFileName(String fontName) {
        if(FontProvider.fontNames == null)
            loadFontFiles();
        return fontFiles.get(fontName);
    }

    /**
     * Fills both the table and the name list; custom keys begin with a bar, so they can never
     * replace a built-in name.
     */
    private static void loadFontFiles() {
        fontFiles = new HashMap<>();
        fontFiles.put("Ansley Display Outline", "AnsleyDisplayOutline.ttf");
        fontFiles.put("Ansley Display Regular", "AnsleyDisplayRegular.ttf");
        fontFiles.put("Arial", "Arial.ttf");
        fontFiles.put("Aka Dora", "akaDora.ttf");
        fontFiles.put("Eutemia", "Eutemia.ttf");
        fontFiles.put("GREENPIL", "GREENPIL.ttf");
        fontFiles.put("Grinched", "Grinched.ttf");
        fontFiles.put("Helvetica", "Helvetica.ttf");
        fontFiles.put("Libertango", "Libertango.ttf");
        fontFiles.put("Lulo Clean", "LuloClean.ttf");
        fontFiles.put("Manteka", "Manteka.ttf");
        fontFiles.put("Metal Macabre", "MetalMacabre.ttf");
        fontFiles.put("Nobile Bold", "NobileBold.ttf");
        fontFiles.put("Nobile Italic", "NobileItalic.ttf");
        fontFiles.put("Nobile Regular", "NobileRegular.ttf");
        fontFiles.put("Parry Hotter", "ParryHotter.ttf");
        fontFiles.put("Portmanteau Regular", "PortmanteauRegular.ttf");
        fontFiles.put("Scriptin", "SCRIPTIN.ttf");
        fontFiles.put("The Godfather v2", "TheGodfather_v2.ttf");
        fontFiles.put("Waltograph", "waltograph42.ttf");
            
        fontFiles.put("Ancient Paper", "ancient_paper.ttf");
        fontFiles.put("Arabella", "arabella.ttf");
        fontFiles.put("Blackout", "blackout.ttf");
        fontFiles.put("Cartoon", "cartoon.ttf");
        fontFiles.put("Caviar Dreams", "CaviarDreams.ttf");
        fontFiles.put("Daniel", "daniel.ttf");
        fontFiles.put("Dr PHD", "dr_phd.ttf");
        fontFiles.put("Elegant", "elegant.ttf");
        fontFiles.put("Fancy", "fancy.ttf");
        fontFiles.put("Fantasy", "fantasy.ttf");
        fontFiles.put("Ford Script", "ford_script.ttf");
        fontFiles.put("Gemelli", "gamelli.ttf");
        fontFiles.put("Learning", "learning.ttf");
        fontFiles.put("MrBedFort", "mr_bed_fort.ttf");
        fontFiles.put("Original", "original.ttf");
        fontFiles.put("Original Shadow", "original_shadow.ttf");
        fontFiles.put("Out of Ink", "OutOfInk.ttf");
        fontFiles.put("Papercut", "papercut.ttf");
        fontFiles.put("Powdeworks", "powdeworks.ttf");
        fontFiles.put("Quantfh", "quantfh.ttf");
        fontFiles.put("Roman", "roman.ttf");
        fontFiles.put("Rough Script", "rough_Script.ttf");
        fontFiles.put("Space", "space.ttf");

        //load custom fonts
        File customFontsFolder = new File(AppUtils.getFontsDirectory());
        if (customFontsFolder.isDirectory())
        {
            File[] fontFiles_array = customFontsFolder.listFiles();
            if(fontFiles_array != null && fontFiles_array.length > 0 ) {
                for (File f : fontFiles_array)
                    fontFiles.put("|" + f.getName().replace("_", " ").replace(".ttf", ""), f.getAbsolutePath());
            }
        }

        fontNames = new ArrayList<>(fontFiles.keySet());
    }

}
