package unnamed;

/**
 * One quest: texts, state and rewards.
 */
public class QuestEntry {
    /** All quests, indexed by quest id. */
    public static QuestEntry[] entries = new QuestEntry[0];

    /** 0 main quest, otherwise side quest. */
    public byte kind;
    /** 0 not accepted, 1 accepted, 99 finished but not handed in, 100 handed in. */
    public byte state;
    public String title;
    public String description;
    public String acceptText;
    public String finishText;
    /** Reward kinds and amounts; -32768 means none. */
    public short rewardType1;
    public short rewardValue1;
    public short rewardType2;
    public short rewardValue2;
    /** Reward item and equipment template ids; -32768 means none. */
    public short rewardItem;
    public short rewardItemCount;
    public short rewardEquip;
    public short rewardEquipCount;
    /**
     * How an accepted quest is finished: with a goal count, by beating that many monsters;
     * without, by a script (talking to someone).
     */
    public short goalCount;
    public short progress;
}
