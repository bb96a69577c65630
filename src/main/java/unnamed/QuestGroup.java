package unnamed;

/**
 * One chapter of quests: the quest ids listed on the chapter screen.
 */
public class QuestGroup {
    /** All chapters; chapter n is chapters[n - 1]. */
    public static QuestGroup[] chapters = new QuestGroup[0];

    public int count;
    /** Indexes into QuestEntry.entries. */
    public short[] questIds;
}
