package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * The saved game in the phone's record stores CL_GAME_TL, CL_GAME_RL and CL_GAME_JS, which
 * Continue reads and New Game deletes. Each store holds one record, id 1:
 * CL_GAME_TL the map id and the player (Profile.write); CL_GAME_RL the variables with their
 * types, each quest's state and monster count, and whether the trial is open; CL_GAME_JS the
 * carried actor snapshots of GameCanvas.serialCache, each under its key.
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
     * Reads record recordId of the named store and restores its part of the game: CL_GAME_TL
     * sets GameCanvas.mapId and savedPlayer, CL_GAME_RL the variables, quests and the trial,
     * CL_GAME_JS the carried snapshots. False, changing nothing, when there is no such save or
     * it cannot be read whole.
     */
    public static boolean readFlag(String name, int recordId) {
        byte[] data;
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                data = store.getRecord(recordId);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return false;
        }
        if (data == null) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if ("CL_GAME_TL".equals(name)) {
                int map = in.readShort();
                if (map < 0 || map >= GameCanvas.mapNames.length) {
                    return false;
                }
                Profile player = Profile.read(in);
                GameCanvas.mapId = map;
                savedPlayer = player;
            } else if ("CL_GAME_RL".equals(name)) {
                short[] vars = new short[in.readShort()];
                byte[] types = new byte[vars.length];
                for (int i = 0; i < vars.length; i++) {
                    vars[i] = in.readShort();
                    types[i] = in.readByte();
                }
                byte[] states = new byte[in.readShort()];
                short[] progress = new short[states.length];
                for (int i = 0; i < states.length; i++) {
                    states[i] = in.readByte();
                    progress[i] = in.readShort();
                }
                boolean trialOpen = in.readBoolean();
                // Variables and quests that the save does not cover start from 0.
                for (int i = 0; i < Flags.vars.length; i++) {
                    Flags.vars[i] = i < vars.length ? vars[i] : 0;
                    if (i < types.length) {
                        Flags.varTypes[i] = types[i];
                    }
                }
                for (int i = 0; i < QuestEntry.entries.length; i++) {
                    if (QuestEntry.entries[i] != null) {
                        QuestEntry.entries[i].state = i < states.length ? states[i] : 0;
                        QuestEntry.entries[i].progress = i < states.length ? progress[i] : 0;
                    }
                }
                Flags.trialOpen = trialOpen;
            } else if ("CL_GAME_JS".equals(name)) {
                int count = in.readShort();
                Hashtable snapshots = new Hashtable();
                for (int i = 0; i < count; i++) {
                    String key = in.readUTF();
                    // restoreSerial parses every key; one that is not a number fails here.
                    Integer.parseInt(key);
                    short[] fields = new short[in.readShort()];
                    for (int k = 0; k < fields.length; k++) {
                        fields[k] = in.readShort();
                    }
                    snapshots.put(key, fields);
                }
                GameCanvas.serialCache = snapshots;
            } else {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Saves the game: the player, GameCanvas.mapId, Flags, the quests and GameCanvas.serialCache.
     * CL_GAME_TL, which marks a save, is removed first and written last, so a save that fails
     * half way leaves none.
     */
    public static boolean save(Profile player) {
        try {
            delete("CL_GAME_TL");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(Flags.vars.length);
            for (int i = 0; i < Flags.vars.length; i++) {
                out.writeShort(Flags.vars[i]);
                out.writeByte(Flags.varTypes[i]);
            }
            out.writeShort(QuestEntry.entries.length);
            for (int i = 0; i < QuestEntry.entries.length; i++) {
                QuestEntry quest = QuestEntry.entries[i];
                out.writeByte(quest == null ? 0 : quest.state);
                out.writeShort(quest == null ? 0 : quest.progress);
            }
            out.writeBoolean(Flags.trialOpen);
            write("CL_GAME_RL", bytes);

            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            out.writeShort(GameCanvas.serialCache.size());
            for (Enumeration keys = GameCanvas.serialCache.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                short[] fields = (short[]) GameCanvas.serialCache.get(key);
                out.writeUTF(key);
                out.writeShort(fields.length);
                for (int k = 0; k < fields.length; k++) {
                    out.writeShort(fields[k]);
                }
            }
            write("CL_GAME_JS", bytes);

            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            out.writeShort(GameCanvas.mapId);
            player.write(out);
            write("CL_GAME_TL", bytes);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Replaces the store with one holding the bytes as record 1.
    private static void write(String name, ByteArrayOutputStream bytes) throws Exception {
        delete(name);
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            byte[] data = bytes.toByteArray();
            store.addRecord(data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }

    private static void delete(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }
}
