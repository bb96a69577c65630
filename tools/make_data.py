#!/usr/bin/env python3
"""Writes the game's data files under src/main/resources in the layouts their readers fix.

bin/data.bin is read by Loader: the game-wide tables (text styles). bin/l1.bin is read by
SmsPurchase.loadConfig: the ten purchase items, their SMS texts, prices
and counts. The images are plain placeholders, one colour each, of the size their drawing needs.
Run from anywhere: python3 tools/make_data.py
"""
import os
import struct
import zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
OUT = os.path.join(RES, "bin")


class Out:
    def __init__(self):
        self.data = bytearray()

    def int(self, v):
        self.data += struct.pack(">i", v)

    def bool(self, v):
        self.data += b"\x01" if v else b"\x00"

    def utf(self, s):
        b = s.encode("utf-8")
        self.data += struct.pack(">H", len(b)) + b

    def utfs(self, items):
        self.int(len(items))
        for s in items:
            self.utf(s)

    def ints(self, items):
        self.int(len(items))
        for v in items:
            self.int(v)


FEE = "信息费S元，需发送N条短信，每条P元。"
# item: (text, total price in yuan, reward value read from results[item][0][1])
ITEMS = [
    ("激活正版游戏，体验全部内容。", 4, 0),
    ("开启后续关卡。", 4, 0),
    ("开启全部关卡。", 4, 0),
    ("开启隐藏关卡。", 4, 0),
    ("原地复活，恢复全部生命。", 2, 0),
    ("获得5000金币。", 2, 5000),
    ("获得双倍掉钱率。", 4, 0),
    ("获得双倍经验。", 4, 0),
    ("等级提升5级。", 2, 5),
    ("打造失败时保持装备等级。", 2, 0),
]


def l1():
    o = Out()
    o.utfs(["sms://10000"])          # numbers
    o.utfs([""])                     # passwords: an empty key leaves the number as it is
    o.utfs([""])                     # channels
    o.utfs(["GAME%d" % i for i in range(len(ITEMS))])  # contents
    o.ints([2])                      # prices: yuan per message
    o.ints([p for _, p, _ in ITEMS])  # amounts
    o.ints(list(range(len(ITEMS))))  # doIndexes
    o.int(len(ITEMS))                # valid: all on offer
    for _ in ITEMS:
        o.bool(True)
    o.int(len(ITEMS))                # results
    for i, (_, _, value) in enumerate(ITEMS):
        o.int(1)
        o.int(i)
        o.int(value)
    o.utfs(["（资费由运营商收取）"])    # services, appended to each text
    o.utfs([""])                     # updates
    o.utfs([t + FEE for t, _, _ in ITEMS])  # texts
    # recommend texts: "#" disables an entry; [2] labels the help screen's offer (item 3)
    o.utfs(["#", "#", "开启隐藏关卡", "#", "#", "#"])
    o.int(1)                         # channel flag: plain SMS
    return o.data


# text styles of dialog signs: (colour index into UiMetrics.colors, 0 white; font 0 plain, 1 large, 2 bold)
TEXT_STYLES = [(0, 0), (1, 0), (2, 2), (3, 0), (4, 1)]


NONE = -32768
# quests: kind (0 main, 1 side), title, description, accept text, finish text, two stat rewards
# (type, value: 1 max hp, 3 max mp, 4 attack, 5 defence, 14 gold, 19 level, 35 exp), an item and
# a piece of equipment with counts, and how many beaten monsters finish it (0: a script does)
QUESTS = [
    (0, "清除魔物", "城东的魔物越来越多，去那里打倒来袭的魔物。", "魔物就在城东，小心！", "你做到了，城里安全多了。",
     14, 200, 35, 50, NONE, 0, NONE, 0, 0),
    (1, "拜访商人", "去城里的商店和商人打个招呼。", "商店就在城门附近。", "商人很高兴认识你。",
     NONE, 0, NONE, 0, 0, 3, NONE, 0, 0),
    (1, "讨伐魔物", "在城外打倒五只魔物。", "五只魔物，一只也不能少。", "干得漂亮！",
     4, 2, 35, 80, NONE, 0, NONE, 0, 5),
    (0, "寻找塞维尔", "城里的塞维尔收购素材，去找他。", "塞维尔就在商店东边。", "塞维尔向你问好。",
     14, 100, NONE, 0, NONE, 0, 18, 1, 0),
]
CHAPTERS = [[0, 1, 2, 3]]


def data():
    o = Out()
    o.data += struct.pack(">h", len(TEXT_STYLES))
    for color, font in TEXT_STYLES:
        o.data += struct.pack(">hh", color, font)
    o.data += struct.pack(">h", len(QUESTS))
    for q in QUESTS:
        o.data += struct.pack(">b", q[0])
        for text in q[1:5]:
            o.utf(text)
        o.data += struct.pack(">9h", *q[5:14])
    o.data += struct.pack(">h", len(CHAPTERS))
    for ids in CHAPTERS:
        o.data += struct.pack(">h", len(ids)) + struct.pack(">%dh" % len(ids), *ids)
    return o.data


# ---- the world: maps, their scenes (actors, events, choices) and the animation sets ----
TILE = 16
# tile values: 0 empty, 1 ground, 2 one-way platform, 3 decor behind actors, 4 decor in front
MAP_COLORS = [0, 0x6B4A2B, 0x8A6A3A, 0x3C5A3C, 0x2E7D32]


def grid(w, h, ground_row):
    tiles = [[0] * w for _ in range(h)]
    for y in range(ground_row, h):
        for x in range(w):
            tiles[y][x] = 1
    return tiles


def fill(tiles, x0, y0, x1, y1, v):
    for y in range(y0, y1):
        for x in range(x0, x1):
            tiles[y][x] = v


def map0():
    # 圣殿外围: 960 x 320, ground top at y 272; a ledge and a step to jump on
    t = grid(60, 20, 17)
    fill(t, 20, 13, 26, 14, 2)
    fill(t, 34, 14, 38, 15, 2)
    fill(t, 8, 14, 10, 17, 3)
    fill(t, 44, 14, 46, 17, 4)
    return 0x8FB7E0, t


def map3():
    # 天使之城: 2400 x 640, ground top at y 528 (the trial gate pushes back to 1528, 504)
    t = grid(150, 40, 33)
    fill(t, 40, 29, 48, 30, 2)
    fill(t, 60, 30, 64, 33, 1)
    fill(t, 12, 30, 14, 33, 3)
    fill(t, 100, 30, 102, 33, 4)
    return 0x9CC4E4, t


MAPS = {0: map0, 3: map3}


def map_bin():
    o = Out()
    count = max(MAPS) + 1
    o.data += struct.pack(">h", count)
    for m in range(count):
        if m not in MAPS:
            o.int(0)
            continue
        sky, tiles = MAPS[m]()
        b = Out()
        b.data += struct.pack(">hhh", TILE, len(tiles[0]), len(tiles))
        b.int(sky)
        b.data += struct.pack(">h", len(MAP_COLORS))
        for c in MAP_COLORS:
            b.int(c)
        for row in tiles:
            b.data += bytes(row)
        o.int(len(b.data))
        o.data += b.data
    return o.data


# Animation sheets (plain placeholders under /anim/) and sets. A frame is a region of its sheet
# drawn with its bottom centre on the sprite's position; an action is (loops, [(frame, ticks)]).
ANIM_SHEETS = [("hero_m", 0x3050C0FF), ("hero_f", 0xC04080FF), ("icons", 0xE0C040FF), ("faces", 0xD0A080FF),
               ("npc", 0x40A060FF), ("monster", 0x803020FF), ("drops", 0xF0D000FF), ("effects", 0xFFFFFFC0),
               ("marks", 0xF0F060A0)]
# body frames: stand, walk a, walk b, jump, attack, hurt, dead, pose
BODY = [(24, 40), (24, 39), (24, 38), (22, 36), (40, 40), (24, 36), (40, 14), (26, 44)]
# actions by id: 0 stand, 1 walk, 2 jump, 3 idle, 4 attack, 5 hurt, 6 dead, 7 double jump,
# 17 the arrival pose in the town, 41 and 42 the chosen hero's pose in the hero choice
BODY_ACTIONS = {0: (1, [(0, 1)]), 1: (1, [(1, 3), (2, 3)]), 2: (0, [(3, 1)]), 3: (1, [(0, 1)]),
                4: (0, [(4, 2), (4, 2), (4, 2)]), 5: (0, [(5, 6)]), 6: (0, [(6, 1)]), 7: (0, [(3, 1)]),
                17: (0, [(7, 20)]), 41: (1, [(7, 4), (0, 4)]), 42: (1, [(7, 4), (0, 4)])}


def body_set(sheet):
    frames, x = [], 0
    for w, h in BODY:
        frames.append((x, 0, w, h))
        x += w
    actions = [BODY_ACTIONS.get(a, BODY_ACTIONS[0]) for a in range(43)]
    return sheet, frames, actions


def strip_set(sheet, count, w, h):
    return sheet, [(i * w, 0, w, h) for i in range(count)], [(1, [(i, 1)]) for i in range(count)]


# set id -> (sheet, frames, actions); 1 item icons, 2 portraits (9 and 10 the heroes' figures)
ANIM_SETS = {0: body_set(0), 11: body_set(1), 1: strip_set(2, 16, 16, 16), 2: strip_set(3, 11, 48, 48),
             3: body_set(4), 4: body_set(5), 5: strip_set(6, 3, 10, 10), 6: strip_set(7, 2, 16, 16),
             7: strip_set(8, 2, 16, 64)}


def sheet_size(sheet):
    w = h = 0
    for s, frames, _ in ANIM_SETS.values():
        if s == sheet:
            for x, y, fw, fh in frames:
                w, h = max(w, x + fw), max(h, y + fh)
    return w, h


def animation_bin():
    o = Out()
    o.data += struct.pack(">h", len(ANIM_SHEETS))
    for name, _ in ANIM_SHEETS:
        o.utf(name)
    o.data += struct.pack(">h", len(ANIM_SETS))
    for sid, (sheet, frames, actions) in sorted(ANIM_SETS.items()):
        o.data += struct.pack(">hh", sid, sheet)
        o.data += struct.pack(">h", len(frames))
        for x, y, w, h in frames:
            o.data += struct.pack(">hhhh", x, y, w, h)
        o.data += struct.pack(">h", len(actions))
        for loops, steps in actions:
            o.data += struct.pack(">bh", loops, len(steps))
            for frame, ticks in steps:
                o.data += struct.pack(">hh", frame, ticks)
    # the sets each map uses, by map id (the heroes' sets are added by sprite type)
    count = max(SCENES) + 1
    o.data += struct.pack(">h", count)
    for m in range(count):
        sets = SCENES[m]["sets"] if m in SCENES else []
        o.data += struct.pack(">h", len(sets))
        for sid in sets:
            o.data += struct.pack(">h", sid)
    return o.data


# Scene files: the actors of a map. Record kinds index KINDS, the actor classes of
# GameCanvas.prepareActorSlot: 0 player, 1 hero figure, 2 npc, 3 townsfolk, 4 monster,
# 5 strong monster, 6 exit, 7 trigger, 8 drop, 9 effect.
KINDS = [0, 13, 4, 12, 21, 22, 30, 100, 2, 3]
# actor record: kind, set, flags, dir, action, a, b, speed, x, y, then the bounds and extras
def actor(kind, sset, x, y, w=24, h=40, flags=8, d=0, action=0, a=0, b=0, speed=0, extra=()):
    return [kind, sset, flags, d, action, a, b, speed, x, y, x - w // 2, y - h, x + w // 2, y] + list(extra)


SCENES = {
    0: {"sets": [1, 2, 3, 6, 7], "portrait": 2, "flags": 0, "actors": [
        actor(0, -1, 48, 272, flags=12),
        actor(1, 11, 120, 272), actor(1, 0, 160, 272),
        actor(2, 3, 400, 272, a=1),
        actor(2, 3, 640, 272, flags=0x1C, d=1),
        actor(6, 7, 936, 272, w=16, h=64, a=3, b=0),
        actor(7, -1, 560, 272, w=16, h=64, a=2, extra=(0, 0)),
    ]},
    3: {"sets": [1, 2, 3, 4, 5, 6, 7], "portrait": 2, "flags": 1, "actors": [
        actor(0, -1, 64, 528, flags=12),
        actor(6, 7, 8, 528, w=16, h=64, a=1, b=0),
        actor(3, 3, 200, 528, a=2), actor(3, 3, 320, 528, a=3), actor(3, 3, 440, 528, a=4),
        actor(4, 4, 760, 528, flags=0x48, speed=1, extra=(30, 8, 2, 20, 10)),
        actor(4, 4, 900, 528, flags=0x48, speed=1, extra=(30, 8, 2, 20, 10)),
        actor(4, 4, 1040, 528, flags=0x48, speed=1, extra=(30, 8, 2, 20, 10)),
        actor(5, 4, 1200, 528, flags=0x48, speed=1, extra=(70, 14, 4, 45, 25)),
        actor(5, 4, 1360, 528, flags=0x48, speed=1, extra=(70, 14, 4, 45, 25)),
        actor(7, 7, 1560, 528, w=16, h=64, a=5),
        actor(7, -1, 830, 528, w=16, h=64, a=6, extra=(0, 2)),
    ]},
}


def shorts(values):
    return struct.pack(">h", len(values)) + struct.pack(">%dh" % len(values), *values)


def scene_bin(m):
    sc = SCENES[m]
    o = Out()
    o.data += struct.pack(">bhh", sc["flags"], sc["portrait"], 1)
    o.data += struct.pack(">h", len(KINDS)) + bytes(KINDS)
    o.data += struct.pack(">h", len(sc["actors"]))
    for rec in sc["actors"]:
        o.data += shorts(rec)
    events = SCRIPTS[m].get("events", [])
    o.data += struct.pack(">h", len(events))
    for length, tracks in events:
        o.data += struct.pack(">hb", length, len(tracks))
        for actor_id, _ in tracks:
            o.data += struct.pack(">h", actor_id)
    choices = SCRIPTS[m].get("choices", [])
    o.data += struct.pack(">h", len(choices))
    for title, options in choices:
        o.utf(title)
        o.data += shorts([])
        o.data += struct.pack(">b", len(options))
        for option in options:
            o.utf(option)
            o.data += shorts([])
    return o.data


# Scripts (Flags): commands with their operands; IF_* run the next n commands only when their
# test holds. SAY: mode, side, speaker actor, portrait, text.
(END, SAY, CHOICE, IF_CHOICE, PAN, EVENT, SET_VAR, IF_VAR, BATTLE, TIMER, MAP, HERO, QUESTS_, SHOP, TOWN, BUY,
 SET_QUEST, IF_QUEST, JUMP, ENABLE, IF_UNLOCKED, OPEN_TRIAL, HERO_SPRITE) = range(23)
# dialog texts with their signs: (position, 2, style) colours from there, (position, 3, 0) back to
# plain, (position, 1, action + 1) makes the speaker act
SCRIPTS = {
    0: {"texts": [
        ("勇者，你终于醒了。黑暗正在降临，多米纳斯的封印已经松动。", [(5, 2, 1), (7, 3, 0), (21, 2, 3), (26, 3, 0)]),
        ("很好！先告诉我，你是哪一位英雄？", [(0, 1, 4)]),
        ("那就再考虑一下吧，准备好了再来找我。", []),
        ("向东走就是天使之城，一路小心。", []),
        ("前面很危险，魔物常在城外出没，小心！", [(5, 2, 3), (7, 3, 0)]),
    ], "scripts": [
        [IF_VAR, 11, 1, 2, SAY, 0, 0, 3, 0, 3, END,
         SAY, 0, 0, 3, 0, 0, CHOICE, 0,
         IF_CHOICE, 0, 0, 8, SAY, 0, 0, 3, 0, 1, HERO, 1, 2, HERO_SPRITE, SET_VAR, 11, 1, EVENT, 1, 1, 1,
         ENABLE, 1, 0, ENABLE, 2, 0, END,
         SAY, 0, 0, 3, 0, 2, END],
        [PAN, 700, 200, 1280, TIMER, 10, SAY, 0, 1, 4, 1, 4, EVENT, 0, 6, 0, END],
        [MAP, 3, 0],
    ], "events": [(40, [(4, (640, 272, 520, 272, 1)), (3, (400, 272, 460, 272, 1))]),
                  (20, [(1, (120, 272, 60, 272, 1)), (2, (160, 272, 60, 272, 1))])],
        "choices": [("你愿意前往天使之城吗？", ["愿意", "不愿意"])]},
    3: {"texts": [
        ("欢迎光临！需要点什么？", []),
        ("我是塞维尔，十个素材就能换金币。", [(2, 2, 1), (5, 3, 0)]),
        ("这里有很多任务，去看看吧。", []),
        ("魔物来袭！打倒它们！", [(0, 2, 3), (5, 3, 0)]),
        ("干得好！快去领取奖励吧。", []),
        ("前方是试炼关卡，开启后才能进入。", []),
    ], "scripts": [
        [MAP, 0, 0],
        [IF_QUEST, 1, 1, 1, SET_QUEST, 1, 99, SAY, 0, 0, 2, 2, 0, SHOP, END],
        [IF_QUEST, 3, 1, 1, SET_QUEST, 3, 99, SAY, 0, 0, 3, 3, 1, TOWN, 13, 0, END],
        [SAY, 0, 0, 4, 4, 2, QUESTS_, 1, END],
        [IF_UNLOCKED, 3, OPEN_TRIAL, ENABLE, 10, 0, END, SAY, 1, 0, -1, -1, 5, BUY, 1, END],
        [IF_QUEST, 0, 1, 5, SAY, 0, 0, -1, -1, 3, BATTLE, 2, SAY, 0, 0, -1, -1, 4, SET_QUEST, 0, 99, ENABLE, 11, 0, END],
    ]},
}


def script_bin(m):
    sc = SCRIPTS[m]
    o = Out()
    o.data += struct.pack(">h", len(sc["texts"]))
    for text, signs in sc["texts"]:
        o.utf(text)
        o.data += shorts([v for sign in signs for v in sign])
    o.data += struct.pack(">h", len(sc["scripts"]))
    for code in sc["scripts"]:
        o.data += shorts(code)
    events = sc.get("events", [])
    o.data += struct.pack(">h", len(events))
    for _, tracks in events:
        o.data += shorts([v for _, track in tracks for v in track])
    return o.data


# placeholder art: name -> (width, height, RGBA colour)
IMAGES = {
    "logo_1": (200, 100, 0x3060A0FF), "logo_2": (200, 100, 0x60A030FF), "logo_3": (200, 100, 0xA06030FF),
    "fengmian": (240, 320, 0x202850FF), "yun": (120, 40, 0xC0C0D0A0),
    "needSound": (200, 60, 0x405070FF), "yes": (40, 20, 0x30A030FF), "no": (40, 20, 0xA03030FF),
    "pause": (120, 60, 0x405070FF), "loading_1": (195, 40, 0x303848FF),
    "tishi": (240, 40, 0x202020C0), "xiaojiantou": (8, 8, 0xFFCC00FF),
    "smallnum": (112, 9, 0xFFFFFFFF), "goldnum": (80, 10, 0xFFCC00FF), "gold": (18, 18, 0xFFCC00FF),
    "hp": (111, 8, 0xD02020FF), "mp": (89, 7, 0x2040D0FF), "exp": (89, 7, 0x20C040FF),
    "ui": (170, 60, 0x40404080), "roleman": (48, 48, 0x6080C0FF), "rolewomen": (48, 48, 0xC06080FF),
    "s_1": (200, 180, 0x283050FF), "s_2": (200, 180, 0x502830FF), "s_s": (240, 5, 0x808080FF),
    "border": (8, 8, 0xFFCC00FF),
}


def png(width, height, rgba):
    pixel = struct.pack(">I", rgba)
    raw = b"".join(b"\x00" + pixel * width for _ in range(height))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, "l1.bin"), "wb") as f:
        f.write(l1())
    with open(os.path.join(OUT, "data.bin"), "wb") as f:
        f.write(data())
    for name, (w, h, c) in IMAGES.items():
        with open(os.path.join(RES, name + ".png"), "wb") as f:
            f.write(png(w, h, c))
    with open(os.path.join(OUT, "map.bin"), "wb") as f:
        f.write(map_bin())
    with open(os.path.join(OUT, "animation.bin"), "wb") as f:
        f.write(animation_bin())
    for m in SCENES:
        with open(os.path.join(OUT, "scene%d.bin" % m), "wb") as f:
            f.write(scene_bin(m))
        with open(os.path.join(OUT, "script%d.bin" % m), "wb") as f:
            f.write(script_bin(m))
    os.makedirs(os.path.join(RES, "anim"), exist_ok=True)
    for i, (name, c) in enumerate(ANIM_SHEETS):
        with open(os.path.join(RES, "anim", name + ".png"), "wb") as f:
            f.write(png(*sheet_size(i), c))
