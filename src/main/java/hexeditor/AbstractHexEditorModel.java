/*
 * Supplies shared behaviour for hex editor models: a per-cell one-character symbol lookup backed
 * by a static string cache, and listener registration and event dispatch through a Swing
 * EventListenerList. Subclasses supply getValueAt and call the fire methods after changing data.
 * Each fire method wraps the change in a HexEditorModelEvent and passes it to every registered
 * listener.
 */
package hexeditor;

import javax.swing.event.EventListenerList;

public abstract class AbstractHexEditorModel implements HexEditorModel {

    /**
     * Shared by all instances and filled lazily, so each char value below 256 gets one String
     * instance on first request and reuses it after that.
     */
    private static final String[] SYMBOL_CACHE = new String[256];

    protected EventListenerList listenerList = new EventListenerList();

    @Override
    public String getSymbolAt(int row, int column) {
        char c = (char) getValueAt(row, column);
        // Values of 256 or more bypass the cache and build a new String on every call.
        if (c < SYMBOL_CACHE.length) {
            String s = SYMBOL_CACHE[c];
            if (s == null) {
                s = Character.toString(c);
                SYMBOL_CACHE[c] = s;
            }
            return s;
        } else {
            return Character.toString(c);
        }
    }

    @Override
    public void addHexEditorModelListener(HexEditorModelListener l) {
        listenerList.add(HexEditorModelListener.class, l);
    }

    @Override
    public void removeHexEditorModelListener(HexEditorModelListener l) {
        listenerList.remove(HexEditorModelListener.class, l);
    }

    public HexEditorModelListener[] getHexEditorModelListeners() {
        return listenerList.getListeners(HexEditorModelListener.class);
    }

    public void fireModelChanged() {
        fireModelChanged(new HexEditorModelEvent(this));
    }

    public void fireValueChanged(int row, int column) {
        fireModelChanged(new HexEditorModelEvent(this, row, column));
    }

    public void fireValuesChanged(int firstRow, int firstColumn, int lastRow, int lastColumn) {
        fireModelChanged(new HexEditorModelEvent(this, firstRow, firstColumn, lastRow, lastColumn));
    }

    /**
     * Listeners are called in the order of the array that getListeners returns, each with the same
     * event object.
     */
    public void fireModelChanged(HexEditorModelEvent event) {
        for (HexEditorModelListener l : getHexEditorModelListeners()) {
            l.modelChanged(event);
        }
    }
}
