#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources (run it again after a change here):
/0 the UI cells, /1 the 18 music tracks, /21 the tree minigame (see README.md).
Art and music are missing: each sprite is one flat colour and each track a silent MIDI file."""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
EMPTY = (0, 0, [])


def archive(name, entries):
    data = struct.pack('>i', len(entries))
    for entry in entries:
        data += struct.pack('>i', len(entry)) + entry
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def lists(items):
    data = struct.pack('>h', len(items))
    for item in items:
        data += struct.pack('>h%dh' % len(item), len(item), *item)
    return data


def cell(frames, anims=(), palette=(0,), pixels=b''):
    """frames: {index: (width, height, [(x, y, w, h), ...])}; anims: {index: [frame, ...]}"""
    frames = [frames.get(i, EMPTY) for i in range(max(frames) + 1)] if frames else []
    anims = [anims.get(i, [0]) for i in range(max(anims) + 1)] if anims else []
    flat = [[w, h] + [v for piece in pieces for v in piece] for w, h, pieces in frames]
    return lists(flat) + lists(anims) + struct.pack('>h%di' % len(palette), len(palette), *palette) + pixels


def pixel_map(colour_at):
    """88 x 140 pixels, 4 bits each, high nibble first: the left half of the map, mirrored."""
    nibbles = [colour_at(x, y) for y in range(140) for x in range(88)]
    return bytes(nibbles[i] << 4 | nibbles[i + 1] for i in range(0, len(nibbles), 2))


def mirrored(x0, x1):
    """The pieces of [x0, x1) in the left half and its mirror image in the right."""
    return [(x0, x1 - x0), (176 - x1, x1 - x0)]


# The tree: zone 2 is the crown, where throws land; limbs are rows of segments in it
CROWN = (30, 52, 116, 84)
LIMB_ROWS = range(55, 136, 10)
TARGETS = [(80, 56, 16, 10), (130, 70, 12, 10), (36, 100, 10, 10), (60, 80, 14, 10),
           (30, 186, 24, 10), (118, 110, 14, 10), (70, 186, 36, 10)]
# Branches that a falling ball slides along: start, direction, and where it leaves them
BRANCHES = [(58, 146, 1, (82, 157)), (96, 150, 1, (121, 160)), (108, 62, 1, (131, 74)),
            (38, 70, 1, (61, 83)), (96, 100, 1, (119, 113)), (70, 96, -1, (44, 105))]


def limb_segments(row):
    start = 30 + (row // 10 % 2) * 8
    return [(x, min(x + 10, 88)) for x in range(start, 88, 16)]


def is_limb(x, y):
    return y in LIMB_ROWS and any(x0 <= x < x1 for x0, x1 in limb_segments(y))


def layer(y):
    return min(5, max(0, (y - 50) // 15))


def limb_pieces(rows):
    return [(x, y, w, 1) for y in rows for x0, x1 in limb_segments(y) for x, w in mirrored(x0, x1)]


def tree():
    zones = [(80, 185, 16, 20), (0, 200, 176, 5), CROWN, (0, 0, 176, 260), (0, 200, 176, 60)]
    frames = {1 + k: (0, 0, limb_pieces([y for y in LIMB_ROWS if layer(y) == k])) for k in range(6)}
    frames[7] = (0, 0, TARGETS)
    drawn = [CROWN, (80, 136, 16, 64)] + TARGETS + limb_pieces(LIMB_ROWS)
    path = 8
    for x0, y0, step, leave in BRANCHES:
        points = [(x0 + 2 * step * i, y0 + i - 3) for i in range(11)]
        drawn += [(x, y + 2, 2, 2) for x, y in points]
        for i, (x, y) in enumerate(points):
            frames[path] = (0, 0, [(x, y, 2, 4)] + [(px, py, 0, 0) for px, py in points[i + 1:] + [leave]])
            path += 1
    frames[0] = (176, 260, zones + drawn)
    return cell(frames, palette=(0x228822,))


def ball():
    frames = {0: (6, 6, [(-3, -6, 6, 6)]), 1: (8, 4, [(-4, -4, 8, 4)]), 2: (4, 8, [(-2, -8, 4, 8)]),
              3: (8, 8, [(-4, -8, 8, 8)]), 4: (4, 4, [(-2, -4, 4, 4)]), 29: (16, 16, [(-8, -34, 16, 16)])}
    anims = {0: [0], 1: [1, 1, 2, 2], 2: [0, 3], 3: [4, 0, 4, 0, 4, 0], 4: [1, 0, 1, 0, 1, 0],
             5: [3, 0, 3, 0, 3, 0], 6: [0], 7: [0], 8: [0], 9: [0], 10: [0]}
    return cell(frames, anims, (0xFF6600,))


def midi():
    """A silent MIDI file half a second long."""
    return b'MThd' + struct.pack('>ihhh', 6, 0, 1, 96) + b'MTrk' + struct.pack('>i', 4) + bytes([96, 0xFF, 0x2F, 0])


font = cell({}, palette=(0xFFFFFF, 0xFFFF00))
archive('0', [font, font,
              cell({31: (0, 0, [(112, 16, 52, 18), (8, 16, 28, 18)]), 40: (64, 22, [(-32, 0, 64, 22)])},
                   palette=(0x223366,)),
              cell({7: (80, 10, [(-40, 24, 80, 10)])}, palette=(0x666666,)),
              cell({69: (144, 12, [(-72, 0, 144, 2), (-72, 10, 144, 2), (-72, 0, 2, 12), (70, 0, 2, 12)]),
                    70: (140, 10, [(-70, 1, 140, 10)]), 71: (3, 8, [(-1, 0, 3, 8)]), 72: (9, 14, [(-4, -3, 9, 14)])},
                   dict([(a, [71]) for a in range(23, 27)] + [(a, [72]) for a in range(27, 31)]), (0xFFCC00,))])
archive('1', [midi()] * 18)
archive('21', [tree(),
               cell({11: (16, 100, [(-8, 0, 16, 100)]), 12: (120, 88, [(-60, -44, 120, 88)])}, palette=(0x8B5A2B,)),
               ball(),
               cell({1: (0, 0, [(0, 196, 22, 64), (154, 196, 22, 64)]), 2: (0, 0, [(0, 150, 40, 110), (136, 150, 40, 110)]),
                     3: (0, 0, [(0, 176, 30, 84), (146, 176, 30, 84)])}, {0: [2, 2, 2, 3, 3, 3]}, (0x115511,)),
               cell({}, palette=(0xFF00FF, 0x00FF00, 0xFFFF00, 0x00FFFF, 0x0000FF, 0xFF0000),
                    pixels=pixel_map(lambda x, y: layer(y))),
               cell({}, palette=(0, 0x8B4513), pixels=pixel_map(lambda x, y: 1 if is_limb(x, y) else 0)),
               b'',
               struct.pack('>4i', 0, 120, 240, 400)])
