package app.history;

/**
 * A new text for a text overlay.
 */
public class HistoryPayload {
    public String id;
    public String value;
}
