/*
 * Plain stand-in for the SMS payment platform's SDK, which is not to be had. It is ready once
 * init() has run, offers no exit portal, names title entry 2 and the purchase it opens, and holds
 * the help and about texts. Its SMS parameters are empty: the billing stand-in refuses every send.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class Platform {
    public static boolean playable = false;
    public static String[] helpTexts = {"方向键或2、4、6、8键移动，5键或确定键攻击、对话、确认，上键跳跃，"
            + "在跳跃过程中再按跳跃可二段跳。左软键打开菜单，右软键返回，#键打开商店。"};
    public static String[] aboutTexts = {"动作角色扮演游戏。屏幕240x320。"};
    private static boolean ready = false;

    public Platform(MIDlet midlet) {
    }

    public static void init() {
        ready = true;
    }

    public static boolean isReady() {
        return ready;
    }

    public String menuLabel() {
        return "开启关卡";
    }

    public byte menuItem() {
        return 2;
    }

    public int getPayMode() {
        return 0;
    }

    public String getUserId() {
        return "";
    }

    public String getGameId() {
        return "";
    }

    public String getChannelId() {
        return "";
    }

    public String getVersion() {
        return "";
    }

    public String getSignature() {
        return "";
    }

    public String[] getSmsParams(int price) {
        return new String[]{"", ""};
    }

    public String[] getIndexedSmsParams(int index, int code) {
        return new String[]{"", ""};
    }
}
