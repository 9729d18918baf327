#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: the /db tables, the /fnt font
descriptors, /audio, /outfits with its /images<key> sprites, the /nexus0../nexus3 levels and the
placeholder pictures. Run it from the repository root: python3 tools/make_data.py"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def u16(v):
    return struct.pack('>H', v & 0xFFFF)


# ---------------------------------------------------------------- /db
# Ops (dispatchOp), conditions (evalCondition, | NOT negates) and commands (dispatchCommand).
LOAD_MENU, AUDIO_ON, AUDIO_OFF, COMMIT_SETTINGS, OPEN_URL = 1, 3, 4, 5, 8
DEFEAT_JINGLE, PAUSE, SET_SLOT_MODE, TICK, START_SESSION, END_SESSION = 11, 15, 18, 19, 20, 21
START_LEVEL, LOAD_STORY_LEVEL, SET_STORY_MODE, RESTORE, LOAD_SUB_LEVEL = 24, 31, 32, 35, 36
LIST_KEYS, SUSPEND, TOGGLE_MUSIC, LOAD_LANGUAGE, FREE_SPLASH, NEXT_EPISODE = 37, 39, 41, 44, 46, 47
SAVE, CAROUSEL_KEYS, SCROLL_DONE, STORE_LANGUAGE = 51, 52, 56, 57
HAS_GAME_LINK, NO_SLOT_PLAYED, SLOT_UNLOCKED, ASK_LANGUAGE, MANY_LANGUAGES = 1, 7, 8, 9, 10
AUDIO_IS_ON, STORY_ACTIVE, ALL_EPISODES_DONE, STORY_MODE, MAIN_LEVEL = 14, 16, 17, 18, 21
NOT = 0x80
BACK, RUN_SELECTED, EXIT, HANDLED = -4, -2, -1, -3
# Events and game-action keys (runOp(-action)).
TIMEOUT, OTHER_KEY, DOOR, LEVEL_DONE, DEATH, MESSAGE, LOADED = 62, 63, 65, 66, 67, 69, 70
KEY_UP, KEY_LEFT, KEY_RIGHT, KEY_DOWN, KEY_FIRE = -1, -2, -5, -6, -8

# States (row of table 0; the painter of each is the case in renderScene).
PAUSED, STORY_LOAD, MAIN_MENU, HELP_TEXT, SLOT_RESULT = 2, 3, 4, 7, 8
MENU_LOAD, SUB_RESTART, LEVEL_OPEN, STORY_GAME, MESSAGE_PANEL, LEVEL_CLOSE = 1, 12, 14, 15, 16, 17
GAME_COMPLETE, SAVING, SLOTS, SLOT_INFO, HELP, ABOUT, SUB_LOAD = 19, 21, 24, 25, 26, 28, 30
BACK_TO_GAME, SPLASH, OPTIONS, LANGUAGES, LANGUAGE_LOAD, GAME_LINK = 32, 34, 35, 43, 44, 47
LINK_OPEN = 6
LOADER, EPISODE_DONE, STORY_RESTART, SUB_OPEN, SUB_GAME, SUB_CLOSE = 50, 54, 59, 60, 61, 63
HINT, CONTINUE, CREDITS = 69, 70, 73

NO_TASK = 0xFF00
REDRAW = 1
LIST, PANEL = 2, 1


def ops(tick=0, close=0, entry=0, once=0):
    return tick | close << 8 | entry << 16 | once << 24


states = {}


def state(n, col0=0, redraw=0, task=0xFF, timeout=0, mode=0, panel=0, text=0):
    states[n] = (col0, redraw | task << 8 | timeout << 16, mode | panel << 8 | text << 16)


state(SPLASH, timeout=2000)
state(LOADER, ops(close=FREE_SPLASH), redraw=REDRAW, task=3)
for n, op in ((MENU_LOAD, LOAD_MENU), (LANGUAGE_LOAD, LOAD_LANGUAGE), (STORY_LOAD, LOAD_STORY_LEVEL),
              (STORY_RESTART, LOAD_STORY_LEVEL), (SUB_LOAD, LOAD_SUB_LEVEL), (SUB_RESTART, LOAD_SUB_LEVEL),
              (SAVING, SAVE)):
    state(n, ops(tick=op), redraw=REDRAW)
state(MAIN_MENU, ops(tick=CAROUSEL_KEYS), redraw=REDRAW)
state(SLOTS, ops(tick=CAROUSEL_KEYS), redraw=REDRAW, mode=LIST)
for n in (LANGUAGES, HELP):
    state(n, ops(tick=LIST_KEYS), redraw=REDRAW, mode=LIST)
state(OPTIONS, ops(tick=LIST_KEYS), redraw=REDRAW)
for n in (HELP_TEXT, ABOUT, SLOT_INFO, SLOT_RESULT, EPISODE_DONE, GAME_COMPLETE):
    state(n, mode=PANEL, panel=0)
state(CONTINUE, ops(entry=DEFEAT_JINGLE), mode=PANEL, panel=0)
state(CREDITS, ops(tick=SCROLL_DONE), redraw=REDRAW, mode=PANEL, panel=2)
state(MESSAGE_PANEL, ops(entry=SUSPEND), mode=PANEL, panel=1)
state(HINT, ops(entry=SUSPEND), mode=PANEL, panel=1)
state(GAME_LINK)
state(LINK_OPEN, ops(entry=OPEN_URL), redraw=REDRAW, timeout=1000)
state(LEVEL_OPEN, ops(entry=START_LEVEL), redraw=REDRAW, timeout=600)
state(SUB_OPEN, ops(entry=START_LEVEL), redraw=REDRAW, timeout=600)
state(STORY_GAME, ops(tick=TICK), redraw=REDRAW)
state(SUB_GAME, ops(tick=TICK), redraw=REDRAW)
state(LEVEL_CLOSE, redraw=REDRAW, timeout=800)
state(SUB_CLOSE, redraw=REDRAW, timeout=800)
state(PAUSED, ops(entry=SUSPEND, once=PAUSE), redraw=REDRAW)
state(BACK_TO_GAME, redraw=REDRAW, timeout=1)

# Table 1: the type of each entry id. 2 = list item; 0 left soft key, 1 right soft key, 3 back
# (right soft key fallback and key -11), 4 unused slot, 5 select (FIRE and left soft key fallback).
ITEM, LEFT, RIGHT, BACKKEY, NONE, SELECT = 2, 0, 1, 3, 4, 5
entry_type = [NONE] * 64
for i in (1, 8, 14, 15, 16, 24):      # Continue, Select, Next, More, Play, OK
    entry_type[i] = SELECT
for i in (4, 17):                     # Yes (left), the in-game purchase key
    entry_type[i] = LEFT
for i in (5, 6, 12):                  # No, Quit, Exit
    entry_type[i] = RIGHT
entry_type[10] = BACKKEY              # Back
for i in (26, 27, 30, 31, 33, 34, 37, 38, 40, 44, 47):
    entry_type[i] = ITEM

# Tables 2 and 3: the if-chains that commands 79 and up run.
blocks = []


def block(*rows):
    """Each row is (condition, op, command); the chain ends with an unconditional row."""
    assert rows[-1][0] == 0
    blocks.append(rows)
    return 78 + len(blocks)


# Table 4: (state, entry id or event or -action) -> condition, op, command.
rows = []


def on(st, key, cond=0, op=0, cmd=0):
    rows.append((st | (key << 16), cond | op << 8 | cmd << 16))


on(SPLASH, TIMEOUT, cmd=LOADER)
on(LOADER, LOADED, cmd=block((ASK_LANGUAGE, 0, LANGUAGES), (0, 0, MENU_LOAD)))
on(MENU_LOAD, LEVEL_DONE, cmd=MAIN_MENU)
on(LANGUAGES, 8, cmd=LANGUAGE_LOAD)
on(LANGUAGES, 10, cmd=MENU_LOAD)
on(LANGUAGE_LOAD, LEVEL_DONE, op=STORE_LANGUAGE, cmd=MAIN_MENU)

# Main menu: the carousel of list items, Select and Exit.
on(MAIN_MENU, 8, cmd=RUN_SELECTED)
on(MAIN_MENU, 12, cmd=EXIT)
on(MAIN_MENU, 26, cond=STORY_ACTIVE, op=SET_STORY_MODE, cmd=STORY_LOAD)      # Continue
on(MAIN_MENU, 27, cmd=OPTIONS)                                               # Options
on(MAIN_MENU, 30, op=START_SESSION, cmd=block((0, SET_STORY_MODE, STORY_LOAD)))  # New game
on(MAIN_MENU, 31, cond=NO_SLOT_PLAYED | NOT, cmd=SLOTS)                      # Levels
on(MAIN_MENU, 33, cmd=CREDITS)                                               # Credits
on(MAIN_MENU, 37, cmd=HELP)                                                  # Help
on(MAIN_MENU, 38, cmd=ABOUT)                                                 # About
on(MAIN_MENU, 44, cond=HAS_GAME_LINK, cmd=GAME_LINK)                         # More games
on(MAIN_MENU, 47, cond=MANY_LANGUAGES, cmd=LANGUAGES)                        # Language

on(OPTIONS, 8, cmd=RUN_SELECTED)
on(OPTIONS, 10, op=COMMIT_SETTINGS, cmd=SAVING)
on(OPTIONS, 34, op=TOGGLE_MUSIC)
on(OPTIONS, 40, cmd=block((AUDIO_IS_ON, AUDIO_OFF, 0), (0, AUDIO_ON, 0)))
on(SAVING, LEVEL_DONE, cmd=MAIN_MENU)

on(HELP, 8, cmd=HELP_TEXT)
on(HELP, 10, cmd=BACK)
on(HELP_TEXT, 0, cond=NOT)
on(HELP_TEXT, 10, cmd=BACK)
on(ABOUT, 10, cmd=BACK)
on(CREDITS, 14, cmd=MAIN_MENU)
on(CREDITS, LEVEL_DONE, cmd=MAIN_MENU)
on(GAME_LINK, 4, op=PAUSE, cmd=LINK_OPEN)                                    # the game pauses, opens the URL
on(LINK_OPEN, TIMEOUT, cmd=MAIN_MENU)                                        # and goes on once resumed
on(GAME_LINK, 5, cmd=BACK)

# Story: load the episode's main level, open the curtain (the level starts), play.
on(STORY_LOAD, LEVEL_DONE, cmd=LEVEL_OPEN)
on(STORY_RESTART, LEVEL_DONE, cmd=LEVEL_OPEN)
on(LEVEL_OPEN, TIMEOUT, cmd=STORY_GAME)
on(SUB_LOAD, LEVEL_DONE, cmd=SUB_OPEN)
on(SUB_RESTART, LEVEL_DONE, cmd=SUB_OPEN)
on(SUB_OPEN, TIMEOUT, cmd=SUB_GAME)
for game in (STORY_GAME, SUB_GAME):
    for key in (KEY_UP, KEY_LEFT, KEY_RIGHT, KEY_DOWN, KEY_FIRE):
        on(game, key, cmd=HANDLED)
    on(game, OTHER_KEY, cmd=PAUSED)
    on(game, DEATH, op=END_SESSION,
       cmd=block((STORY_MODE, 0, LEVEL_CLOSE), (0, 0, SUB_CLOSE)) if game == SUB_GAME else LEVEL_CLOSE)
on(STORY_GAME, MESSAGE, cmd=MESSAGE_PANEL)
on(SUB_GAME, MESSAGE, cmd=HINT)
on(STORY_GAME, DOOR, op=END_SESSION, cmd=SUB_LOAD)
on(STORY_GAME, LEVEL_DONE, op=END_SESSION, cmd=block((0, NEXT_EPISODE, EPISODE_DONE)))
on(SUB_GAME, LEVEL_DONE, op=END_SESSION, cmd=block((STORY_MODE, 0, STORY_LOAD), (0, 0, SLOT_RESULT)))
on(MESSAGE_PANEL, 1, op=RESTORE, cmd=BACK)
on(HINT, 24, op=RESTORE, cmd=BACK)
on(BACK_TO_GAME, TIMEOUT, cmd=BACK)
on(PAUSED, 4, op=RESTORE, cmd=BACK)
on(PAUSED, 6, op=END_SESSION, cmd=SAVING)
on(LEVEL_CLOSE, TIMEOUT, cmd=CONTINUE)
on(SUB_CLOSE, TIMEOUT, cmd=SUB_OPEN)
on(CONTINUE, 4, cmd=block((MAIN_LEVEL, 0, LEVEL_OPEN), (0, 0, SUB_OPEN)))
on(CONTINUE, 5, cmd=SAVING)
on(EPISODE_DONE, 10, cond=NOT)
on(EPISODE_DONE, 12, cond=NOT)
on(EPISODE_DONE, 25, cond=NOT)
on(EPISODE_DONE, 14, cmd=block((ALL_EPISODES_DONE, 0, GAME_COMPLETE), (0, 0, STORY_LOAD)))
on(GAME_COMPLETE, 1, cmd=CREDITS)

# Replaying sub-levels: the slot carousel, the slot's page, its result.
on(SLOTS, 8, cmd=SLOT_INFO)
on(SLOTS, 10, cmd=MAIN_MENU)
on(SLOT_INFO, 10, cmd=BACK)
on(SLOT_INFO, 16, cond=SLOT_UNLOCKED, op=SET_SLOT_MODE, cmd=SUB_LOAD)
on(SLOT_RESULT, 1, cmd=SLOTS)


def table(widths, values):
    out = bytearray([len(widths)] + list(widths))
    out += u16(len(values))
    for row in values:
        for w, v in zip(widths, row):
            out += (v & (1 << 8 * w) - 1).to_bytes(w, 'big')
    return bytes(out)


def make_db():
    t0 = [states.get(n, (0, NO_TASK, 0)) for n in range(79)]
    t3, t2 = [], []
    for chain in blocks:
        t2.append((len(t3),))
        t3 += [(c | o << 8 | m << 16,) for c, o, m in chain]
    db = bytes(3) + bytes([8])
    db += table((4, 4, 4), t0)
    db += table((1,), [(t,) for t in entry_type])
    db += table((1,), t2)
    db += table((4,), t3)
    db += table((4, 4), rows)
    db += table((1,), [])
    db += table((1,), [(-1,)] * 26)   # every outfit frame is loaded under any load mask
    db += table((1,), [(-1,)] * 19)   # and so is every sound
    write('db', db)


# ---------------------------------------------------------------- /fnt
LANGUAGES_OFFERED = 5   # Multi-Language-Options in the JAD: one override block per language


def make_fnt():
    # One glyph list covering only U+0001 (text is drawn with the MIDP fonts), no overrides.
    glyphs = u16(1) + bytes([1]) + u16(1) + u16(1) + bytes([0])
    fnt = bytes(3) + bytes([1]) + bytes(2) + glyphs + glyphs + bytes(LANGUAGES_OFFERED)
    fnt += bytes([2])
    # Descriptors: type 1, advances 0, style 1 (gold) for the header font 0, 2 (white) for the
    # body font 1; byte 7 is also the outfit frame whose height gives the line height.
    for style in (1, 2):
        d = bytes([1, 0, 0, 0, 0, 0, 0, style, 0, 0, 0, 0])
        fnt += bytes(2) + u16(len(d)) + d
    write('fnt', fnt)


# ---------------------------------------------------------------- /audio
def midi(notes, program=0):
    track = bytes([0, 0xC0, program])
    for note, ticks in notes:
        track += bytes([0, 0x90, note, 100]) + bytes([ticks, 0x80, note, 0])
    track += bytes([0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


SOUNDS = {  # id: (looped, queueable, notes)
    1: (True, True, [(60, 48), (64, 48), (67, 48), (72, 96)]),    # credits music
    4: (False, False, [(55, 48), (52, 48), (48, 96)]),            # defeat
    7: (False, False, [(84, 12)]),                               # rope and whip
    10: (False, False, [(45, 60)]),                              # death
    12: (False, False, [(88, 12), (93, 12)]),                    # coin
    13: (False, False, [(72, 12)]),                              # jump
    14: (False, False, [(40, 12)]),                              # landing
}


def make_audio():
    out = bytearray(bytes(3) + bytes([19]))
    for s in range(19):
        if s not in SOUNDS:
            out += bytes([0])
            continue
        looped, queueable, notes = SOUNDS[s]
        data = midi(notes)
        out += bytes([1, 1 if queueable else 0, 1 if looped else 0, 0xFF]) + u16(len(data)) + data
    write('audio', bytes(out))


# ---------------------------------------------------------------- /outfits and /images<key>
# One palette; index 0 is transparent.
PALETTE = [(0, 0, 0), (255, 255, 255), (150, 90, 40), (160, 160, 170), (90, 50, 20), (250, 210, 40),
           (60, 120, 230), (220, 40, 40), (40, 170, 60), (240, 140, 30), (150, 70, 190), (120, 200, 250)]
WHITE, BRICK, STEEL, WOOD, GOLD, BLUE, RED, GREEN, ORANGE, PURPLE, SKY = range(1, 12)
CENTRE, TOP_LEFT = 3, 20

# Frame id: (anchor, [(width, height, colour), ...]). Plain filled boxes stand in for the art.
FRAMES = {
    0: (TOP_LEFT, [(1, 1, WHITE)]),
    1: (TOP_LEFT, [(12, 16, 0)]),            # metrics of font 0
    2: (TOP_LEFT, [(10, 16, 0)]),            # metrics of font 1
    3: (TOP_LEFT, [(1, 1, WHITE)]),
    4: (TOP_LEFT, [(1, 1, WHITE)]),
    5: (TOP_LEFT, [(10, 10, STEEL), (10, 10, WHITE)]),     # check box, off and on
    6: (TOP_LEFT, [(10, 10, GOLD), (10, 10, WHITE)]),      # the same, selected
    7: (TOP_LEFT, [(10, 10, STEEL)]),
    8: (TOP_LEFT, [(10, 10, GOLD)]),
    9: (TOP_LEFT, [(16, 16, WOOD)]),
    10: (TOP_LEFT, [(10, 10, STEEL), (10, 10, GOLD)]),     # slot medal
    11: (TOP_LEFT, [(16, 16, BRICK), (16, 16, STEEL), (16, 16, GOLD), (16, 16, WOOD), (16, 16, SKY)]),
    12: (CENTRE, [(16, 40, BLUE)]),          # player on the rope levels
    13: (CENTRE, [(16, 48, BLUE)]),          # player on the running levels
    14: (CENTRE, [(8, 8, GOLD)]),            # coin
    15: (CENTRE, [(12, 12, PURPLE)]),        # items
    16: (CENTRE, [(24, 32, RED)]),           # walker
    17: (CENTRE, [(24, 32, ORANGE)]),        # shooter
    18: (CENTRE, [(16, 16, BRICK)]),         # falling block
    19: (CENTRE, [(12, 12, GREEN)]),         # key item
    20: (CENTRE, [(24, 16, WOOD)]),          # rail cart
    21: (CENTRE, [(12, 12, GOLD)]),          # spinner
    22: (CENTRE, [(16, 16, STEEL)]),         # falling spike
    23: (CENTRE, [(12, 12, SKY)]),           # bonus item
    24: (CENTRE, [(24, 32, PURPLE)]),        # bomb thrower
    25: (CENTRE, [(8, 8, RED)]),             # bomb
}


def make_outfits():
    images, frames = [], []
    for fid in range(26):
        anchor, imgs = FRAMES[fid]
        first = len(images)
        images += imgs
        w, h = max(i[0] for i in imgs), max(i[1] for i in imgs)
        rec = bytes([0, 0, anchor, 0, 0, 0, w, h, 0, 0]) + u16(len(imgs))
        rec += b''.join(u16(first + k) for k in range(len(imgs)))
        frames.append(rec)
    out = bytearray(bytes(3) + u16(len(images)))
    for key in range(len(images)):
        out += bytes([0]) + u16(key)
    out += u16(len(frames)) + b''.join(frames)
    out += u16(1) + u16(len(PALETTE)) + bytes(c for rgb in PALETTE for c in rgb) + u16(0)
    write('outfits', bytes(out))
    for key, (w, h, colour) in enumerate(images):
        pixels = bytearray([colour]) * (w * h)
        if colour and w > 4 and h > 4:      # a white edge keeps neighbouring boxes apart
            for x in range(w):
                pixels[x] = pixels[(h - 1) * w + x] = WHITE
            for y in range(h):
                pixels[y * w] = pixels[y * w + w - 1] = WHITE
        write('images%d' % key, bytes(5) + u16(w) + u16(h) + bytes(pixels))


# ---------------------------------------------------------------- /nexus0 .. /nexus3
# Layer 0 codes (buildLevelObjects): 1 solid, 3 spikes, 4 hook, 6 falling spike, 7 key item,
# 8 exit door and start of running levels, 9 start of the main level, 10-13 doors to sub-levels
# 1-4, 14 walker, 15 shooter, 16 coin, 17 item, 22 rail, 23 pendulum, 24 rail cart, 25 spike
# trap, 26 bomb thrower. Layer 1 draws tile frames of outfit 11: 1 wall, 2 spikes, 4 door, 5 hook.
TILE = {'#': (1, 1), '^': (3, 2), 'o': (4, 5), 'f': (6, 0), 'k': (7, 0), 'E': (8, 4), 'S': (9, 0),
        '1': (10, 4), '2': (11, 4), '3': (12, 4), '4': (13, 4), 'w': (14, 0), 'x': (15, 0),
        'c': (16, 0), 'i': (17, 0), 'r': (22, 1), 'p': (23, 0), 'a': (24, 0), 't': (25, 0),
        'g': (26, 0), '.': (0, 0)}


def rle(cells):
    out = bytearray()
    i = 0
    while i < len(cells):
        j = i
        while j < len(cells) and cells[j] == cells[i]:
            j += 1
        n, groups = j - i, []
        while True:
            groups.insert(0, n & 127)
            n >>= 7
            if not n:
                break
        out.append(cells[i])
        out += bytes(g | 128 for g in groups[:-1]) + bytes([groups[-1]])
        i = j
    return bytes(out)


def level(rows):
    w, h = len(rows[0]), len(rows)
    assert h >= 21 and w >= 16 and all(len(r) == w for r in rows)
    codes = [TILE[ch] for r in rows for ch in r]
    body = bytes([w, h]) + rle([c[0] for c in codes]) + rle([c[1] for c in codes])
    body += rle([0] * (w * h)) * 2
    return u16(len(body)) + body


def main_level(episode):
    empty = '#' + '.' * 30 + '#'
    return ([empty] * 7 +
            ['#' + '.' * 13 + 'a......i' + '.' * 9 + '#',
             '#' + '.' * 11 + 'r' * 8 + '.' * 11 + '#'] +
            [empty] * 3 +
            ['#' + '.' * 23 + 'o' + '.' * 6 + '#',
             empty,
             '#' + '.' * 28 + 'p' + '.' + '#'] +
            [empty] * 3 +
            ['#.^.S..1..2..3..4...E.........t#'] +
            ['#' * 32] * 2)


def sub_level(sub):
    floor = ('#E..c.c.c.c.c...k..#', '#E..c.c..^..c.c.k..#', '#E..c.c.c.c.c.x.k..#', '#E..c.c.c.c..w..k..#')[sub]
    above = '#' + '.' * 8 + ('f' if sub == 2 else '.') + '.' * 9 + '#'
    return ['#' + '.' * 18 + '#'] * 17 + [above, floor] + ['#' * 20] * 2


def make_levels():
    for episode in range(4):
        data = level(main_level(episode))
        for sub in range(4):
            data += level(sub_level(sub))
        write('nexus%d' % episode, data)


# ---------------------------------------------------------------- placeholder pictures
def png(w, h, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def make_pictures():
    for n, rgb in enumerate(((40, 40, 40), (60, 120, 230), (40, 170, 60), (220, 40, 40), (250, 210, 40))):
        write('splash%d.png' % n, png(160, 80, rgb))
    write('hp.png', png(12, 12, (220, 40, 40)))


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    make_db()
    make_fnt()
    make_audio()
    make_outfits()
    make_levels()
    make_pictures()
