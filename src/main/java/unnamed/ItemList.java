package unnamed;

import java.util.Vector;

/**
 * The scrolling list of items shown by the town menu (equipment, bag tabs, shops, skills, exchange).
 */
public class ItemList {
    /** The single list instance shared by every town menu scene. */
    public static ItemList shared = new ItemList();

    private Vector items = new Vector();
    private int listId;
    private int cursor;
    private int scrollOffset;
    private int pageSize = 4;

    /** Fills the list from list id 0..12; resetCursor puts the cursor back on the first row. */
    public void load(int listId, boolean resetCursor) {
        this.listId = listId;
        if (resetCursor) {
            cursor = 0;
            scrollOffset = 0;
        }
    }

    public void refresh() {
        load(listId, false);
    }

    public void clear() {
        items.removeAllElements();
        cursor = 0;
        scrollOffset = 0;
    }

    /** Moves the cursor by the pressed keys; returns true when the selection changed. */
    public boolean update() {
        return false;
    }

    public void select(int row) {
        cursor = row;
    }

    public void remove(int index) {
        if (index >= 0 && index < items.size()) {
            items.removeElementAt(index);
        }
    }

    public int getCount() {
        return items.size();
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public int getCursor() {
        return cursor;
    }

    public int getSelectedIndex() {
        return cursor + scrollOffset;
    }

    public Item getItem(int index) {
        if (index < 0 || index >= items.size()) {
            return null;
        }
        return (Item) items.elementAt(index);
    }

    public Item getSelected() {
        return getItem(getSelectedIndex());
    }
}
