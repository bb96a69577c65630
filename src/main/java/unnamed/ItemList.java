package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The scrolling list of items shown by the town menu (equipment, bag tabs, shops, skills, exchange).
 */
public class ItemList {
    /** The single list instance shared by every town menu scene. */
    public static ItemList shared = new ItemList();

    /** Rows shown at once by list id; they match the row elements of the panels drawing them. */
    private static final byte[] pageSizes = { 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 3, 0, 5 };
    /** The slot type of lists 1 to 3. */
    private static final short[] slotTypes = { 0, 1, 4 };

    private Vector items = new Vector();
    private int listId;
    private int cursor;
    private int scrollOffset;
    // Where the cursor of each list was left, for a load that keeps the cursor.
    private int[] cursors = new int[13];
    private int[] scrollOffsets = new int[13];

    /**
     * Fills the list with list id 0 worn equipment by slot (null for an empty slot), 1-3 a return
     * row (null) and the unworn equipment of one slot, 4-7 the bag tabs (potions and scrolls,
     * unworn equipment, gems, materials), 8-9 the shops, 10 the player's skills, 12 the exchange
     * materials. resetCursor puts the cursor on the first row, otherwise it goes back where this
     * list last had it.
     */
    public void load(int listId, boolean resetCursor) {
        cursors[this.listId] = cursor;
        scrollOffsets[this.listId] = scrollOffset;
        this.listId = listId;
        items.removeAllElements();
        TileActor player = GameCanvas.playerActor;
        switch (listId) {
            case 0:
                items.addElement(player.equipment.get(String.valueOf(player.stats[20])));
                items.addElement(player.equipment.get(String.valueOf(player.stats[21])));
                items.addElement(player.equipment.get(String.valueOf(player.stats[24])));
                break;
            case 1:
            case 2:
            case 3:
                items.addElement(null);
                addEquipment(player, slotTypes[listId - 1]);
                break;
            case 4:
                addInventory(player.inventory, "1");
                addInventory(player.inventory, "2");
                addInventory(player.inventory, "5");
                break;
            case 5:
                addEquipment(player, -1);
                break;
            case 6:
                addInventory(player.inventory, "3");
                break;
            case 7:
                addInventory(player.inventory, "4");
                break;
            case 10:
                for (int i = 0; i < player.skills.length; i++) {
                    items.addElement(player.skills[i]);
                }
                break;
            default:
                Item[] list = Item.createList(listId);
                for (int i = 0; i < list.length; i++) {
                    items.addElement(list[i]);
                }
                break;
        }
        cursor = resetCursor ? 0 : cursors[listId];
        scrollOffset = resetCursor ? 0 : scrollOffsets[listId];
        fitCursor();
    }

    // Adds the inventory items of one kind, by template id.
    private void addInventory(Hashtable inventory, String kind) {
        int start = items.size();
        for (Enumeration e = inventory.elements(); e.hasMoreElements();) {
            Item item = (Item) e.nextElement();
            if (kind.equals(item.getKind())) {
                insertSorted(item, start);
            }
        }
    }

    // Adds the equipment the player does not wear, of one slot type (-1 any), by key.
    private void addEquipment(TileActor player, int type) {
        int start = items.size();
        for (Enumeration e = player.equipment.elements(); e.hasMoreElements();) {
            Item item = (Item) e.nextElement();
            boolean worn = player.stats[20 + item.getType()] == item.data[3];
            if (!worn && (type < 0 || item.getType() == type)) {
                insertSorted(item, start);
            }
        }
    }

    // Inserts after row start, ordered by template id and then by key.
    private void insertSorted(Item item, int start) {
        int i = start;
        while (i < items.size()) {
            Item other = (Item) items.elementAt(i);
            if (other.data[1] > item.data[1] || other.data[1] == item.data[1] && other.data[3] > item.data[3]) {
                break;
            }
            i++;
        }
        items.insertElementAt(item, i);
    }

    // Keeps the cursor on a shown row and the page within the list.
    private void fitCursor() {
        int visible = Math.min(getPageSize(), items.size());
        if (scrollOffset > items.size() - visible) {
            scrollOffset = items.size() - visible;
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        if (cursor > visible - 1) {
            cursor = visible - 1;
        }
        if (cursor < 0) {
            cursor = 0;
        }
    }

    /** Loads the current list again, keeping the cursor. */
    public void refresh() {
        load(listId, false);
    }

    public void clear() {
        items.removeAllElements();
        cursor = 0;
        scrollOffset = 0;
    }

    /**
     * Moves the cursor by the up and down keys, scrolling the page at its edges; returns true when
     * the selection changed.
     */
    public boolean update() {
        int before = getSelectedIndex();
        int visible = Math.min(getPageSize(), items.size());
        if (KeyInput.isPressed(KeyInput.UP)) {
            if (cursor > 0) {
                cursor--;
            } else if (scrollOffset > 0) {
                scrollOffset--;
            }
        } else if (KeyInput.isPressed(KeyInput.DOWN)) {
            if (cursor < visible - 1) {
                cursor++;
            } else if (scrollOffset + visible < items.size()) {
                scrollOffset++;
            }
        }
        return getSelectedIndex() != before;
    }

    /** Puts the cursor on a shown row. */
    public void select(int row) {
        if (row >= 0 && row < Math.min(getPageSize(), items.size() - scrollOffset)) {
            cursor = row;
        }
    }

    public void remove(int index) {
        if (index >= 0 && index < items.size()) {
            items.removeElementAt(index);
            fitCursor();
        }
    }

    public int getCount() {
        return items.size();
    }

    public int getPageSize() {
        return pageSizes[listId];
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
