#!/usr/bin/env python3
"""Writes the placeholder resources into src/main/resources.  Run: python3 tools/genres.py

Packed file (BinResource, bias 0): u8 bias, u16 count, count x s32 offsets, entry bytes;
count = entries + 1 and the last offset ends the data.  Image entries are placeholder PNGs,
animation entries are 3 big-endian shorts (image, anchorX, anchorY), text entries writeUTF."""
import colorsys, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# pack -> (entries, default size, {index or (first, last): (w, h)}); sizes come from the callers.
PACKS = {
    'ui': (72, (24, 24), {
        (2, 3): (8, 8),            # solid panel corner / edge (drawPanel)
        8: (16, 16), 18: (12, 12),  # ranking coin icon and its sign
        (13, 16): (12, 12), (58, 62): (12, 12), 65: (12, 12), (69, 70): (12, 12),  # arrows
        17: (110, 14), 38: (110, 14),  # digit strips, 11 cells (font 99, font 3)
        29: (80, 12),                  # digit strip, 10 cells (font 98), drawn inside key 36
        36: (24, 24),                  # keypad key (tutorial grid is 5 keys wide)
        (31, 32): (80, 40), 53: (160, 90), 54: (160, 40), (55, 57): (150, 30),
        63: (160, 80), (64, 66): (200, 120), 67: (160, 30),  # tutorial / reward pictures
        (49, 52): (22, 22)}),          # line-flash tiles
    'menu': (138, (24, 24), {
        1: (50, 24), 3: (60, 30), 4: (40, 40), 6: (40, 40), 12: (40, 40), 22: (40, 40),  # bg tiles
        5: (120, 20), 25: (120, 20), 23: (16, 12), 24: (16, 12),
        26: (40, 16), 35: (40, 16), 39: (40, 16),
        27: (120, 24), 36: (120, 24), 55: (120, 24), 57: (120, 24), 114: (120, 24),
        (127, 129): (120, 24), 132: (120, 24), 134: (120, 24),   # header captions
        (30, 31): (16, 20), 32: (12, 16), 33: (20, 12), (37, 38): (16, 24),
        (40, 41): (120, 160),          # pause menu labels, 8 rows
        42: (30, 30), 44: (6, 14), (45, 46): (56, 64), 48: (8, 14),
        (49, 50): (46, 24), (88, 91): (40, 16), 51: (160, 30), 52: (16, 16),
        53: (90, 20), 54: (60, 40), 56: (24, 12), 58: (20, 12),
        59: (4, 10), 60: (4, 10), 61: (1, 6),          # time bar cap / middle / fill
        (63, 65): (8, 8), (69, 70): (14, 14), 68: (10, 10),
        (72, 73): (76, 150),           # main menu labels, 6 rows
        74: (80, 16), 75: (6, 6), 76: (20, 20), 77: (60, 20), (79, 84): (48, 48),
        87: (100, 120),                # mode labels, 6 rows
        (92, 95): (36, 36), (96, 98): (20, 20), 99: (44, 44), 100: (16, 16), 102: (12, 12),
        (103, 104): (50, 50), (105, 107): (40, 40),    # frame, drawn at 40 %: 20 and 16 px
        (108, 109): (44, 44), (111, 112): (16, 16), 113: (4, 8),
        (115, 116): (110, 16),         # digit strips, 11 cells (fonts 0, 1)
        (117, 119): (60, 16), 120: (30, 10), (121, 122): (60, 20),
        124: (200, 26), 125: (200, 30), 131: (120, 20), 133: (160, 30),
        (135, 136): (100, 20), 137: (80, 240)}),       # result titles, 12 rows
    'block': (33, (22, 23), {}), 'tools': (5, (30, 30), {}), 'bg': (4, (240, 320), {}),
    'la': (9, (40, 40), {7: (80, 60)}),                 # 7 = sound prompt picture
    'fengmian': (61, (200, 150), {}), 'cartoon': (54, (60, 60), {}),
    'donghua': (42, (60, 60), {}), 'role': (42, (44, 44), {(0, 24): (25, 25)}),
}
# Backgrounds that the screens draw without clearing first, and the falling-block row flash tiles
# (ui 49-52): opaque, in two light shades.
OPAQUE = {'bg': range(4), 'menu': (4, 6, 12, 22), 'ui': range(49, 53)}
# Digit strips (drawNumber): cell d shows digit d in seven segments, cell 10 a dash; ui 29 has 10 cells.
DIGITS = {'menu': (115, 116), 'ui': (17, 29, 38)}
SEGMENTS = ('abcdef', 'bc', 'abdeg', 'abcdg', 'bcfg', 'acdfg', 'acdefg', 'abc', 'abcdefg', 'abcdfg', 'g')
ANIMS = {'fengmiandata': ('fengmian', 159), 'cartoondata': ('cartoon', 66),
         'donghuadata': ('donghua', 125), 'roledata': ('role', 42 + 1)}
MIDI = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) +
        b'MTrk' + struct.pack('>I', 11) + b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x60\xff\x2f\x00')
SOUNDS = ('title select gravity pattern creative 111 chall score clear1 falldown1 hammer1 '
          'lineclear1 move1 press1 time1 wash1 wrong1 menupress1 useitem1').split()
RAW = {
    0: '连连看小提示\n两个相同的图案能够连通时\n即可消除。\n连线最多只能拐两个弯。\n连线不能穿过其他图案。\n无路可走时可以使用道具。',
    1: '连连看\n版本：1.0\n图案配对消除游戏。\n找出两个相同的图案，\n用拐角不超过两个的\n连线把它们连起来。\n【玩法】\n重力空间、花样年华、\n创意天空、迷你游戏、\n终极挑战。\n【按键】\n2/4/6/8键：移动\n5键：确认\n左软键：确定\n右软键：返回',
    3: '【游戏规则】\n选中两个相同的图案，\n如果能用最多拐两个弯\n的连线连接，\n两个图案就会消除。\n连线不能穿过其他图案。\n消除全部图案即可过关。\n【按键说明】\n2键：向上移动\n8键：向下移动\n4键：向左移动\n6键：向右移动\n5键：选中/确认\n左软键：确定/菜单\n右软键：返回',
    5: '欢迎来到连连看！\n按2/8键选择菜单，\n按5键确认。',
    6: '请选择玩法。\n按4/6键切换玩法，\n按5键进入。',
    7: '请选择关卡。\n用方向键移动光标，\n按5键开始游戏。\n过关后解锁下一关。',
    8: '重力模式\n消除图案后，剩余图案\n会按重力方向移动。',
    9: '每一关的重力方向不同，\n请注意图案的移动。\n按5键开始游戏。',
    10: '设定选项\n按2/8键选择项目，\n按4/6键调整数值，\n按5键确认。',
    11: '设定图案\n用方向键移动光标，\n按5键放置或取消方块。\n方块总数须为偶数。\n按左软键开始游戏。',
    12: '选择迷你游戏\n共有三种迷你游戏，\n按4/6键切换，\n按5键开始挑战。',
    13: '图案模式\n图案按一定形状排列，\n消除全部图案即可过关。',
    15: '自由模式\n可以自由设定难度\n和图案种类。',
    16: '迷你游戏\n按提示完成挑战，\n根据积分获得奖励。',
    18: '方块数量必须是偶数，\n且不能为零。\n请继续设定图案。',
    19: '道具数量不足。\n是否发送短信激活游戏？激活后获得小锤×10。\n此功能需要激活游戏后才能使用。\n恭喜过关！\n时间到！\n没有可以消除的图案，重新排列。\n获得一个道具！\n是否发送短信开启无限道具功能？\n是否发送短信开启无限小锤功能？\n已解锁新的关卡！\n挑战失败，是否重新开始？\n小锤已用完。',
    20: '\n'.join('提示：' + s for s in (
        '连线最多可以拐两个弯。', '连线不能穿过其他图案。', '先消除边上的图案更容易。',
        '重力模式中图案会移动。', '留意重力的方向。', '图案模式共有100关。',
        '过关可以解锁新关卡。', '用时越短，星星越多。', '道具可以帮你渡过难关。',
        '小锤可以敲掉一个图案。', '卡住时图案会重新排列。', '自由模式可以设计图案。',
        '图案的方块数须为偶数。', '迷你游戏可以赢得奖励。', '每天都可以领取奖励。',
        '在设置中可以调节音量。', '按右软键可以暂停游戏。')),
}


def spans(n, default, table):
    sizes = [default] * n
    for key, size in table.items():
        first, last = key if isinstance(key, tuple) else (key, key)
        for i in range(first, last + 1):
            sizes[i] = size
    return sizes


def png(w, h, fill=None):
    edge = bytes(c // 2 for c in fill) + b'\xff' if fill else b'\x80\x80\x80\xff'
    inner = bytes(fill) + b'\xff' if fill else b'\0\0\0\0'
    mid = edge + inner * (w - 2) + edge if w > 1 else edge
    return encode(w, h, b''.join(b'\0' + (edge * w if y in (0, h - 1) else mid) for y in range(h)))


def encode(w, h, raw):
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) +
            chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def digit_strip(w, h, cells):
    cw, m = w // cells, h // 2
    lines = {'a': (0, 0, 1, 0), 'b': (1, 0, 1, 1), 'c': (1, 1, 1, 2), 'd': (0, 2, 1, 2),
             'e': (0, 1, 0, 2), 'f': (0, 0, 0, 1), 'g': (0, 1, 1, 1)}
    on = set()
    for d in range(cells):
        for s in SEGMENTS[d % 11]:
            x0, y0, x1, y1 = lines[s]
            xs, ys = (d * cw + 1, d * cw + cw - 3), (1, m, h - 2)
            on.update((x, y) for x in range(xs[x0], xs[x1] + 1) for y in range(ys[y0], ys[y1] + 1))
    px = lambda x, y: b'\x30\x30\x30\xff' if (x, y) in on else b'\0\0\0\0'
    return encode(w, h, b''.join(b'\0' + b''.join(px(x, y) for x in range(w)) for y in range(h)))


def pack(entries):
    offs = [0]
    for e in entries:
        offs.append(offs[-1] + len(e))
    return struct.pack('>BH', 0, len(offs)) + struct.pack('>%di' % len(offs), *offs) + b''.join(entries)


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def main():
    os.makedirs(OUT, exist_ok=True)
    files, sizes = {}, {}
    for name, (n, default, table) in PACKS.items():
        sizes[name] = spans(n, default, table)
        files[name] = pack([png(w, h, tuple(int(c * 255) for c in colorsys.hsv_to_rgb(
            (i % 11) / 11.0, 0.85, (1.0, 0.75, 0.5)[i // 11 % 3])) if name == 'block' else
            ((232, 224, 192) if i % 4 else (216, 208, 176)) if i in OPAQUE.get(name, ()) else None)
            if i not in DIGITS.get(name, ()) else digit_strip(w, h, 10 if (name, i) == ('ui', 29) else 11)
            for i, (w, h) in enumerate(sizes[name])])
    for name, (owner, frames) in ANIMS.items():
        img = sizes[owner]
        files[name] = pack([struct.pack('>hhh', f % len(img), img[f % len(img)][0] // 2,
                                        img[f % len(img)][1] // 2) for f in range(frames)])
    files['raw'] = pack([utf(RAW.get(k, '')) for k in range(max(RAW) + 1)])
    files.update((s + '.mid', MIDI) for s in SOUNDS)
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    print('wrote %d files to %s' % (len(files), os.path.normpath(OUT)))


if __name__ == '__main__':
    main()
