package app.history;

/**
 * One undoable step: its kind (HistoryActionType) and what undo and redo need.
 */
public class HistoryEntry {
    public final int actionType;
    public final Object data;

    public HistoryEntry(int actionType, Object data) {
        this.actionType = actionType;
        this.data = data;
    }
}
