package app.history;

/**
 * A change of a colour or a font (of the base's background, or of a text overlay's): before and
 * after.
 */
public class BackgroundHistoryData {
    public String id;
    public String oldValue;
    public String newValue;
}
