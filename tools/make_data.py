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


def data():
    o = Out()
    o.data += struct.pack(">h", len(TEXT_STYLES))
    for color, font in TEXT_STYLES:
        o.data += struct.pack(">hh", color, font)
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
