/*
 * Reads /bin/data.bin once, in a fixed order: text styles, then quests, then chapters, each list
 * after a short count. The stream holds no markers, so every read must match the file's layout
 * exactly. The results replace the static tables of GameData, QuestEntry and QuestGroup.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Start-up loading of the game-wide tables in /bin/data.bin, which every map shares: the text
 * styles of dialog signs (a colour index and a font kind each), the quests and their chapters.
 */
public class Loader {
    /**
     * If an IOException occurs partway, it is printed, and any table already assigned keeps
     * whatever was read; an array being filled keeps null entries past that point.
     */
    public Loader() {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/bin/data.bin"));
        try {
            int count = in.readShort();
            GameData.textStyles = new short[count][2];
            for (int i = 0; i < count; i++) {
                GameData.textStyles[i][0] = in.readShort();
                GameData.textStyles[i][1] = in.readShort();
            }
            QuestEntry.entries = new QuestEntry[in.readShort()];
            for (int i = 0; i < QuestEntry.entries.length; i++) {
                QuestEntry q = new QuestEntry();
                // The field reads follow the file's record layout; reordering them shifts every
                // later value.
                q.kind = in.readByte();
                q.title = in.readUTF();
                q.description = in.readUTF();
                q.acceptText = in.readUTF();
                q.finishText = in.readUTF();
                q.rewardType1 = in.readShort();
                q.rewardValue1 = in.readShort();
                q.rewardType2 = in.readShort();
                q.rewardValue2 = in.readShort();
                q.rewardItem = in.readShort();
                q.rewardItemCount = in.readShort();
                q.rewardEquip = in.readShort();
                q.rewardEquipCount = in.readShort();
                q.goalCount = in.readShort();
                QuestEntry.entries[i] = q;
            }
            QuestGroup.chapters = new QuestGroup[in.readShort()];
            for (int i = 0; i < QuestGroup.chapters.length; i++) {
                QuestGroup chapter = new QuestGroup();
                // The count also sizes questIds, so a chapter with zero quests gets an empty
                // array.
                chapter.count = in.readShort();
                chapter.questIds = new short[chapter.count];
                for (int k = 0; k < chapter.count; k++) {
                    chapter.questIds[k] = in.readShort();
                }
                QuestGroup.chapters[i] = chapter;
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
