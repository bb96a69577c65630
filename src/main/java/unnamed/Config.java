package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * The saved game in the phone's record stores CL_GAME_TL, CL_GAME_RL and CL_GAME_JS, which
 * Continue reads and New Game deletes.
 */
public class Config {
    /**
     * The player as the save holds it, once CL_GAME_TL has been read.
     */
    public static Profile savedPlayer;

    public static boolean hasSave() {
        String[] stores = RecordStore.listRecordStores();
        if (stores == null) {
            return false;
        }
        for (int i = 0; i < stores.length; i++) {
            if ("CL_GAME_TL".equals(stores[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads record recordId of the named store; false when there is no such save.
     */
    public static boolean readFlag(String name, int recordId) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(recordId);
            store.closeRecordStore();
            return data != null;
        } catch (Exception e) {
            return false;
        }
    }
}
