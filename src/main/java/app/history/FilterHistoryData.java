package app.history;

/**
 * A change of one value of an overlay (rotation, opacity, a filter): before and after.
 */
public class FilterHistoryData {
    public final String id;
    public Object oldValue;
    public Object newValue;

    public FilterHistoryData(String id, float oldValue, float newValue) {
        this.id = id;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public FilterHistoryData(String id, int oldValue, int newValue) {
        this.id = id;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }
}
