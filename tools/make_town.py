#!/usr/bin/env python3
"""Writes the town menu's data: src/main/resources/bin/items.bin and bin/ui.bin.

items.bin (read by Item), big-endian as DataInputStream reads it:
  short item count, short column count (14); per item: the columns as shorts (kind, icon, type,
    required level, top forge level, growth per forge level, price, stats 0-6), UTF name, UTF
    description
  short skill count, short column count (7); per skill: the columns as shorts (GameData.skillTable
    row: icon, level, next skill id, mp cost, damage %, first level's id, points to the next
    level), UTF name, UTF description
  short list count; per list: short list id, short id count, the ids as shorts
ui.bin (read by UiLayout):
  short colour count, ints (ARGB); short text count, UTF texts; short panel count; per panel:
  short element count, per element 11 shorts (x, y, w, h, image, frame, selected image, selected
  frame, anchor, text, text colour; colours and texts by index, -1 none)
Run from anywhere: python3 tools/make_town.py
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "bin")


def short(v):
    return struct.pack(">h", v)


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


# ---- items ----
# kinds: 0 equipment, 1 hp potion, 2 mp potion, 3 gem, 4 material, 5 recall scroll
# types: equipment slot 0 weapon, 1 armour, 4 accessory (a gem: the slot it forges); -1 none
STAT_NAMES = {1: "生命上限", 3: "魔法上限", 4: "攻击", 5: "防御", 6: "暴击"}
items = []


def item(kind, icon, name, desc, price, type=-1, level=0, top=0, growth=0, **stats):
    row = [0] * 7
    for key, value in stats.items():
        row[{"hp": 0, "max_hp": 1, "mp": 2, "max_mp": 3, "attack": 4, "defence": 5, "crit": 6}[key]] = value
    items.append(([kind, icon, type, level, top, growth, price] + row, name, desc))


def equipment(type, icon, name, level, top, growth, price, **stats):
    """The description lists the stats and the level needed to wear it."""
    item(0, icon, name, "", price, type, level, top, growth, **stats)
    row = items[-1][0]
    parts = ["%s+%d%s" % (STAT_NAMES[i], row[7 + i], "%" if i == 6 else "") for i in (4, 5, 6, 1, 3) if row[7 + i]]
    items[-1] = (row, name, "%s，需要等级%d。" % ("，".join(parts), level))


item(1, 0, "生命药水", "恢复100点生命。", 30, hp=100)                 # 0
item(2, 1, "魔法药水", "恢复50点魔法。", 30, mp=50)                   # 1
item(1, 2, "大生命药水", "恢复300点生命。", 80, hp=300)               # 2
item(5, 3, "回归之翼", "使用后回到天使之城。", 100)                   # 3
item(3, 4, "红琥珀", "镶嵌在武器上，提升攻击。", 200, type=0)         # 4
item(3, 5, "蓝玛瑙", "镶嵌在护甲上，提升防御。", 200, type=1)         # 5
item(3, 6, "黑曜石", "镶嵌在饰品上，提升暴击。", 200, type=4)         # 6
# materials 7-16: the exchange (TownScene exchangeGold) pays these for ten; they cannot be sold
EXCHANGE_GOLD = [500, 500, 400, 400, 800, 600, 600, 500, 500, 225]
for i, name in enumerate(["兽皮", "狼牙", "骨片", "蝠翼", "魔晶", "蛛丝", "毒囊", "羽毛", "铁矿", "碎布"]):
    item(4, 7 + i % 2, name, "怪物身上的素材，十个可在兑换处换%d金钱。" % EXCHANGE_GOLD[i], 0)
equipment(0, 9, "木剑", 1, 6, 2, 100, attack=5)                          # 17
equipment(0, 9, "铁剑", 5, 8, 3, 600, attack=12)                         # 18
equipment(0, 10, "精钢剑", 10, 10, 4, 1500, attack=20)                   # 19
equipment(0, 10, "秘银剑", 15, 10, 6, 3000, attack=30, crit=2)           # 20
equipment(1, 11, "布甲", 1, 6, 1, 80, defence=3)                         # 21
equipment(1, 11, "皮甲", 5, 8, 2, 500, defence=8, max_hp=20)             # 22
equipment(1, 12, "锁子甲", 10, 10, 3, 1200, defence=14, max_hp=40)       # 23
equipment(1, 12, "板甲", 15, 10, 4, 2500, defence=20, max_hp=80)         # 24
equipment(4, 13, "铜戒指", 1, 6, 1, 100, crit=2)                         # 25
equipment(4, 14, "银项链", 5, 8, 1, 600, crit=4, max_mp=20)              # 26
equipment(4, 14, "金护符", 10, 10, 2, 1500, crit=6, max_hp=30, max_mp=30)  # 27

# skills: three skills of three levels; points to the next level 3, then 5, then none
skills = []
for base, (name, verb) in enumerate([("烈焰斩", "挥出烈焰"), ("冰霜环", "放出寒冰"), ("雷霆击", "召唤雷霆")]):
    for level in range(3):
        sid = base * 3 + level
        damage = 150 + 50 * level + 10 * base
        mp = 8 + 2 * level + 2 * base
        row = [15, level + 1, sid + 1 if level < 2 else -1, mp, damage, base * 3, [3, 5, 0][level]]
        skills.append((row, "%s%d级" % (name, level + 1),
                       "%s，造成攻击%d%%的伤害，消耗%d点魔法。" % (verb, damage, mp)))

LISTS = [
    (8, [0, 1, 2, 3, 4, 5, 6]),               # shop list 8: potions, the scroll, gems
    (9, [17, 18, 19, 21, 22, 23, 25, 26]),    # shop list 9: equipment
    (10, [0, 3, 6]),                          # the skills a new hero knows
    (12, list(range(7, 17))),                 # the exchange: the ten materials
]


def items_bin():
    b = bytearray()
    for table in (items, skills):
        b += short(len(table)) + short(len(table[0][0]))
        for row, name, desc in table:
            b += b"".join(short(v) for v in row) + utf(name) + utf(desc)
    b += short(len(LISTS))
    for list_id, ids in LISTS:
        b += short(list_id) + short(len(ids)) + b"".join(short(v) for v in ids)
    return bytes(b)


# ---- ui: panels 0-14 in screen coordinates (240 x 320); plain rectangles for art ----
COLORS = [
    0xE0102040,  # 0 panel backdrop
    0xFFC8A040,  # 1 border
    0xFF203870,  # 2 button
    0xFF3C64B4,  # 3 selected button
    0x804080FF,  # 4 cursor highlight
    0xFFFFFFFF,  # 5 highlight border
    0xFFD6FF00,  # 6 text (TownScene's 14089984)
    0xFF03ACFF,  # 7 title text
    0xFF404858,  # 8 scroll bar track
]
BACK, BORDER, BUTTON, BUTTON_SEL, HIGHLIGHT, WHITE, TEXT, TITLE, TRACK = range(9)
CENTER = 17   # Graphics.TOP | HCENTER
LEFT = 20     # Graphics.TOP | LEFT
texts = []


def el(x, y, w, h, image=-1, frame=-1, sel_image=-1, sel_frame=-1, anchor=LEFT, text=None, color=TEXT):
    index = -1
    if text is not None:
        if text not in texts:
            texts.append(text)
        index = texts.index(text)
    return [x, y, w, h, image, frame, sel_image, sel_frame, anchor, index, color]


def backdrop():
    return el(0, 0, 240, 320, BACK, BORDER)


def title(text):
    return el(0, 4, 240, 20, anchor=CENTER, text=text, color=TITLE)


def soft(left, text):
    return el(0 if left else 180, 298, 60, 20, anchor=CENTER, text=text)


def box(x, y, w, h):
    return el(x, y, w, h, frame=BORDER)


def row(x, y, w, h):
    """A list row: drawn only as the cursor's highlight."""
    return el(x, y, w, h, sel_image=HIGHLIGHT, sel_frame=WHITE)


def spot(x, y, w, h, anchor=LEFT):
    """A place TownScene draws a text or an icon into."""
    return el(x, y, w, h, anchor=anchor)


def track(x, y, w, h):
    return el(x, y, w, h, TRACK)


def panel(elements):
    out = [el(0, 0, 0, 0)] * (max(elements) + 1)
    for i, e in elements.items():
        out[i] = e
    return out


def panels():
    p = {}
    # 0 town menu: six entries left to right (scenes 1-5 and settings)
    menu = {0: el(0, 130, 240, 150, BACK, BORDER), 1: el(0, 136, 240, 20, anchor=CENTER, text="菜单", color=TITLE)}
    for i, name in enumerate(["属性", "装备", "背包", "锻造", "技能", "设置"]):
        menu[2 + i] = el(1 + 40 * i, 170, 38, 64, BUTTON, BORDER, BUTTON_SEL, WHITE, CENTER, name)
    p[0] = menu
    # 1 stats: labels and values (element ids fixed by TownScene), the portrait box (panel 14)
    stats = {0: backdrop(), 1: title("属性"), 10: box(8, 32, 84, 100), 11: soft(False, "返回"),
             12: box(96, 28, 140, 182)}
    for k, (name, value) in enumerate([("等级", 19), ("生命", 17), ("魔法", 16), ("攻击", 15), ("防御", 14),
                                       ("暴击", 20), ("经验", 18), ("金钱", 13)]):
        stats[2 + k] = el(100, 32 + 22 * k, 56, 20, text=name)
        stats[value] = spot(156, 32 + 22 * k, 78, 20)
    p[1] = stats
    # 2 equipment: compared stats, three slot rows, the description
    equip = {0: backdrop(), 1: title("装备"), 2: box(4, 26, 232, 106), 8: box(4, 256, 232, 40),
             13: soft(True, "确定"), 14: spot(8, 258, 224, 36, CENTER), 27: track(228, 136, 6, 118),
             28: soft(False, "返回"), 33: el(0, 0, 0, 0)}
    for k, (name, value, arrow) in enumerate([("生命上限", 12, 32), ("魔法上限", 11, 31), ("攻击", 10, 30),
                                              ("防御", 9, 29), ("暴击", 34, 35)]):
        equip[3 + k] = el(10, 30 + 20 * k, 84, 20, text=name)
        equip[value] = spot(100, 30 + 20 * k, 70, 20)
        equip[arrow] = spot(176, 30 + 20 * k, 40, 20)
    for i in range(3):
        y = 136 + 40 * i
        equip[15 + i] = row(4, y, 222, 38)
        equip[18 + 3 * i] = spot(8, y, 44, 38)
        equip[19 + 3 * i] = spot(56, y + 7, 24, 24)
        equip[20 + 3 * i] = spot(84, y, 140, 38)
    p[2] = equip
    # 3 bag: four tabs, four rows (icon, name, count), the description
    bag = {0: backdrop(), 1: title("背包"), 2: box(4, 50, 232, 180), 3: soft(True, "确定"), 4: soft(False, "返回"),
           9: box(4, 236, 232, 40), 18: spot(8, 238, 224, 36, CENTER), 36: track(228, 52, 6, 176)}
    for i, name in enumerate(["药品", "装备", "宝石", "材料"]):
        bag[5 + i] = el(4 + 58 * i, 26, 56, 22, BUTTON, BORDER, BUTTON_SEL, WHITE, CENTER, name)
    for i in range(4):
        y = 52 + 44 * i
        bag[19 + i] = row(6, y, 220, 42)
        bag[23 + 3 * i] = spot(10, y + 9, 24, 24)
        bag[24 + 3 * i] = spot(40, y, 130, 42)
        bag[25 + 3 * i] = spot(172, y, 50, 42)
    p[3] = bag
    # 4 forge: the worn item between arrows, its name, bonus and status
    p[4] = {0: backdrop(), 1: title("锻造"), 2: el(8, 56, 24, 40, anchor=CENTER, text="<"),
            3: el(208, 56, 24, 40, anchor=CENTER, text=">"), 4: box(10, 146, 220, 68), 5: box(100, 56, 40, 40),
            6: el(0, 230, 240, 20, anchor=CENTER, text="确定键镶嵌宝石"), 7: soft(True, "镶嵌"),
            8: soft(False, "返回"), 9: spot(20, 100, 200, 20, CENTER), 10: spot(104, 60, 32, 32),
            11: spot(20, 122, 200, 20, CENTER), 12: spot(20, 150, 200, 60, CENTER)}
    # 5 skills: portrait box (panel 14), skill points, three skill rows, the description
    sk = {0: backdrop(), 1: title("技能"), 2: box(8, 32, 84, 100), 3: el(100, 50, 76, 20, text="技能点"),
          4: spot(8, 250, 224, 40, CENTER), 5: box(4, 246, 232, 48), 12: soft(True, "加点"),
          13: spot(176, 50, 56, 20, CENTER), 14: soft(False, "返回")}
    for i in range(3):
        sk[6 + i] = row(4, 140 + 34 * i, 232, 30)
        sk[9 + i] = box(10, 144 + 34 * i, 220, 22)
    p[5] = sk
    # 6 quest list: four rows, the description and the reward text
    quests = {0: backdrop(), 1: title("任务"), 2: box(4, 26, 232, 100), 3: el(8, 128, 100, 20, text="任务描述"),
              4: box(4, 148, 232, 84), 5: el(8, 234, 100, 20, text="任务奖励"), 6: box(4, 254, 232, 40),
              7: soft(False, "返回"), 8: spot(8, 150, 224, 80), 9: track(228, 28, 6, 96),
              18: spot(8, 256, 224, 36)}
    for i in range(4):
        quests[10 + i] = row(6, 28 + 24 * i, 220, 22)
        quests[14 + i] = spot(10, 28 + 24 * i, 212, 22)
    p[6] = quests
    # 7 settings: three entries and the music state
    st = {0: backdrop(), 1: box(30, 70, 180, 130), 2: soft(True, "确定"), 3: spot(30, 76, 180, 22, CENTER),
          7: soft(False, "返回"), 11: el(0, 0, 0, 0), 12: spot(150, 104, 50, 26, CENTER)}
    for i in range(3):
        st[4 + i] = row(40, 104 + 30 * i, 160, 26)
        st[8 + i] = spot(44, 104 + 30 * i, 104, 26, CENTER)
    p[7] = st
    p[8] = {}
    # 9 the bag's use / sell choice
    p[9] = {0: el(60, 110, 120, 90, BACK, BORDER), 1: el(60, 112, 120, 18, anchor=CENTER, text="选择", color=TITLE),
            2: el(70, 132, 100, 28, BUTTON, BORDER, BUTTON_SEL, WHITE, CENTER, "使用"),
            3: el(70, 164, 100, 28, BUTTON, BORDER, BUTTON_SEL, WHITE, CENTER, "出售")}
    # 10 hero choice: two hero boxes (heroes stand on their bottom centre) and names
    p[10] = {0: backdrop(), 1: el(0, 20, 240, 24, anchor=CENTER, text="选择角色", color=TITLE),
             2: el(0, 256, 240, 20, anchor=CENTER, text="左右键选择"),
             3: el(20, 80, 96, 140, frame=BORDER, sel_image=HIGHLIGHT, sel_frame=WHITE),
             4: el(124, 80, 96, 140, frame=BORDER, sel_image=HIGHLIGHT, sel_frame=WHITE),
             5: soft(True, "确定"), 6: el(0, 0, 0, 0), 7: spot(124, 224, 96, 22, CENTER), 8: spot(20, 224, 96, 22, CENTER)}
    # 11 buy: tabs (0 list 9 equipment, 1 list 8 items), five rows (icon, name, price), gold
    buy = {0: backdrop(), 1: title("商店"), 2: box(4, 52, 232, 180), 3: box(4, 236, 232, 40),
           4: el(4, 278, 50, 20, text="金钱"), 5: soft(True, "购买"),
           6: el(4, 26, 116, 24, BUTTON, BORDER, HIGHLIGHT, WHITE), 7: el(120, 26, 116, 24, BUTTON, BORDER, HIGHLIGHT, WHITE),
           8: soft(False, "返回"), 10: el(4, 26, 116, 24, anchor=CENTER, text="装备"),
           12: el(120, 26, 116, 24, anchor=CENTER, text="道具"), 14: spot(8, 238, 224, 36, CENTER),
           20: spot(54, 278, 100, 20), 21: track(228, 54, 6, 175)}
    for i in range(5):
        y = 54 + 35 * i
        buy[15 + i] = row(6, y, 220, 33)
        buy[22 + 2 * i] = spot(10, y + 4, 24, 24)
        buy[23 + 2 * i] = spot(40, y, 120, 33)
        buy[32 + i] = spot(160, y, 62, 33)
    p[11] = buy
    # 12 quantity dialog over the bag and the shop; its touch buttons sit 20-50 px above the soft keys
    p[12] = {0: el(20, 100, 200, 165, BACK, BORDER), 1: el(30, 150, 60, 22, text="数量"),
             2: el(30, 176, 60, 22, text="总价"), 3: el(20, 202, 200, 20, anchor=CENTER, text="左右键改变数量"),
             4: spot(96, 150, 96, 22, CENTER), 5: spot(20, 104, 200, 20, CENTER), 6: spot(96, 176, 96, 22, CENTER),
             7: spot(20, 126, 200, 20, CENTER), 8: el(40, 232, 40, 28, anchor=CENTER, text="确定"),
             9: el(160, 232, 40, 28, anchor=CENTER, text="返回")}
    # 13 exchange: five rows (icon, name x10, gold), the count held and the gold
    ex = {0: backdrop(), 1: title("兑换"), 2: el(40, 26, 120, 20, text="素材"), 3: el(160, 26, 70, 20, text="金钱"),
          4: box(4, 46, 232, 174), 5: el(8, 226, 60, 20, text="拥有"), 6: track(228, 48, 6, 170),
          7: el(8, 250, 60, 20, text="金钱"), 8: soft(True, "兑换"), 14: soft(False, "返回"),
          38: spot(70, 250, 100, 20), 39: spot(70, 226, 100, 20)}
    for i in range(5):
        y = 48 + 34 * i
        ex[9 + i] = row(6, y, 220, 32)
        ex[17 + i] = spot(10, y + 4, 24, 24)
        ex[24 + i] = spot(40, y, 120, 32)
        ex[31 + i] = spot(160, y, 62, 32)
    p[13] = ex
    # 14 the hero portrait on the stats and skill screens (element 1)
    p[14] = {1: spot(8, 32, 84, 100)}
    return [panel(p[i]) if p[i] else [] for i in range(15)]


def ui_bin():
    layout = panels()
    b = bytearray(short(len(COLORS)))
    for c in COLORS:
        b += struct.pack(">I", c)
    b += short(len(texts)) + b"".join(utf(t) for t in texts)
    b += short(len(layout))
    for elements in layout:
        b += short(len(elements))
        for e in elements:
            b += b"".join(short(v) for v in e)
    return bytes(b)


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, "items.bin"), "wb") as f:
        f.write(items_bin())
    with open(os.path.join(OUT, "ui.bin"), "wb") as f:
        f.write(ui_bin())
