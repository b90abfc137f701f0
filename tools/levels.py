"""The level view's resources: placeholder art (tile sheets, doors, shadows, HUD icons, pause,
backgrounds), the tables LevelRenderer.loadTables reads, the ObjectSprites sheets and the level
files.

ObjectSprites sheet NAME: /NAME.spr (frames and a blank image) and /NAME.obj: byte 0 the
animation count A, byte 1 the directions D (1, 4 or 8), byte 2 the palette count, then per
animation its key frame, frame count and the signed x and y offset of the part it draws. The
frames of animation a start at D * (the counts of the animations before a); direction d of it
at d * count further on.

Level file /levelN.bin, big-endian:
  0 flags: 1 quest, 2 alt theme, 4 open level, 8 boss, 16 dragon, 32 wraps horizontally,
    64 wraps vertically, 128 hero marker on open levels
  1 theme, 2 wall set, 3 wall palette, 4 floor set, 5 floor palette, 6 width, 7 height
  8..9 time limit in ticks (0: untimed), 10 screen flash ticks, 11..13 flash colour (RGB),
  14 blink ticks, 15..18 cover x, y, width, height in tiles, 19 stage, 20..21 target score
  22 rival count R, then R rival scores (2 bytes each)
  then the hero's item count, key count and item bits (one byte each)
  then five layers of width*height bytes, row by row: tiles, tile variants, objects, shadows
    (6: none) and cell states (bits 0..1 fixture direction or generator level, 4 fixture
    active, 8 fixture on, 16 door open, bits 5..6 breakable wall state)
  then the heroes: a count, then x (2), y (2) in 1/64 tiles, direction, health (0: full)
  then the monsters: a count, then slot, type (signed), x (2), y (2), animation, frame,
    direction, palette, health, maximum health, flags (1 active, 2 visible); then the boss slot
  then, on a dragon level, part frame, attack animation, attack frame, alternative animation,
    fire animation, fire frame, fire direction, fire x (2), y (2), and 7 segments' x (2), y (2)
  then the projectiles: a count, then slot (0..11 the heroes', 12..31 the monsters'), type
    (255 on a hero's slot: the weapon of that hero's class), on top (0/1), frame, direction,
    x (2), y (2), start x (2), start y (2), target monster slot
"""
import struct
from gamedata import png, sprite_data, write

# Tile ids: 0..35 walls, 36 floor, 37..40 rivers (quest), 41..56 floors, 57..77 upper walls,
# 78..93 breakable walls (classic), 255 empty.
WALL, FLOOR, RIVER, UPPER, BREAK, EMPTY = 0, 36, 37, 57, 78, 255


def sheet(name, w, h, rgb):
    write('/%s.png' % name, png(w, h, rgb))


def objects(name, anims, rgb, directions=1, palettes=1, growing=False):
    """anims: (key frame, frame count, width, height[, dx, dy]) per animation; growing frames
    are one pixel larger each (a flying shot's frames by the progress to its target)."""
    frames = []
    table = bytes([len(anims), directions, palettes])
    for a in anims:
        key, count, w, h = a[:4]
        dx, dy = (a[4], a[5]) if len(a) > 4 else (0, 0)
        table += struct.pack('BBbb', key, count, dx, dy)
        frames += [(0, 0, w + f, h + f) if growing else (0, 0, w, h) for f in range(count)] * directions
    write('/%s.obj' % name, table)
    iw = max(f[2] for f in frames)
    ih = max(f[3] for f in frames)
    write('/%s.spr' % name, sprite_data(frames) + png(iw, ih, rgb))


def art():
    for s, rgb in ((0, 0x707070), (1, 0x806040)):
        sheet('walls%d' % s, 100, 40, rgb)
        sheet('floor%d' % s, 100, 30, rgb ^ 0x303030 | 0x202020)
    sheet('dwall', 100, 20, 0x504030)
    sheet('doors', 120, 60, 0xA06020)
    sheet('shadows', 60, 10, 0x202020)
    sheet('hud_icons', 56, 7, 0xE0E020)
    sheet('pause', 10, 10, 0x20C0C0)
    sheet('qwalls0', 100, 40, 0x4050A0)
    sheet('qfloor0', 100, 30, 0x305030)
    sheet('qriver0', 100, 10, 0x2040E0)
    sheet('qbg0', 40, 40, 0x600060)
    sheet('qcwalls', 100, 80, 0x909060)
    sheet('qcfloor', 100, 30, 0x605040)
    sheet('qdoors', 75, 45, 0xC08040)
    sheet('qdoorsopen', 75, 45, 0x40C080)


def tables():
    write('/floorcolours.bin', bytes([0x30, 0x30, 0x30, 0x50, 0x40, 0x30, 0x40, 0x40, 0x60, 0x60, 0x50, 0x40]))
    write('/qfloorcoloursd.bin', bytes([0x30, 0x50, 0x30, 0x20, 0x40, 0x20]))
    write('/qfloorcoloursc.bin', bytes([0x60, 0x50, 0x40, 0x50, 0x40, 0x30]))
    # dark wall palette per wall set (row) and wall palette (column); the alt sheet takes id + 1
    write('/dwallpaletteids.bin', bytes([0, 1, 2, 3, 4, 5, 6, 1, 2, 3, 4, 5, 6, 0]))
    # the dragon's body sways: per frame, 13 y offsets along it
    rows = [[(i * (f + 1)) % 5 - 2 for i in range(13)] for f in range(4)]
    write('/dragonyoffsets.bin', bytes([v & 255 for r in rows for v in r]))
    # 9 cells per river id 37..40 by tile variant; 255 leaves the background seen (40: a chasm)
    write('/qriver0.bin', bytes(list(range(9)) + [9, 8, 7, 6, 5, 4, 3, 2, 1] + [0, 255, 1, 255, 2, 255, 3, 255, 4]
                                + [255] * 9))


def sheets():
    hero = [(0, 1, 12, 14), (0, 4, 12, 14), (2, 4, 14, 14)]  # stand, walk, attack
    for name, rgb in (('elf', 0x20E020), ('valkyrie', 0xE0E0E0), ('warrior', 0xE02020), ('wizard', 0xC020E0),
                      ('qelf', 0x40FF40), ('qvalkyrie', 0xFFFFC0), ('qwarrior', 0xFF4040), ('qwizard', 0xE040FF)):
        objects(name, hero, rgb, directions=8, palettes=3)
    monster = [(0, 2, 12, 12), (1, 2, 12, 12)]
    for name, rgb in (('ghost', 0xC0C0FF), ('grunt', 0x808000), ('lobber', 0x008080), ('demon', 0xFF8000),
                      ('death', 0x101010), ('thief', 0x806080), ('qghost', 0xA0A0FF), ('qgrunt', 0xA0A000),
                      ('qlobber', 0x00A0A0), ('qdemon', 0xFF6000)):
        objects(name, monster, rgb, directions=8, palettes=3)
    objects('qdk', [(0, 2, 30, 30), (1, 3, 30, 30)], 0x400000, directions=8, palettes=4)
    # the dragon's parts: 0 body, 1 head, 2 segment, 3 claws, 4 wings, 5 and 7 fire, 6 glow
    objects('qdragon', [(0, 2, 40, 30), (0, 2, 20, 16), (0, 1, 12, 12), (1, 3, 14, 10, 0, 12),
                        (1, 3, 24, 16, 0, -14), (2, 4, 16, 16), (2, 4, 20, 20), (0, 2, 10, 10)], 0x008000,
            directions=8)
    for name, rgb in (('arrow', 0xFFFF00), ('sword', 0xC0C0C0), ('axe', 0xA0A0A0), ('qaxe', 0xB0B0B0),
                      ('fireball', 0xFF2000), ('rock', 0x806040)):
        objects(name, [(0, 8, 3, 3)], rgb, directions=8, palettes=2, growing=name == 'rock')
    objects('projectilehit', [(0, 3, 8, 8), (1, 3, 8, 8), (1, 4, 10, 10)], 0xFFFFFF)
    objects('qbomb', [(0, 6, 3, 3), (2, 4, 7, 7)], 0x202020, directions=8, growing=True)
    objects('qexplosion', [(2, 5, 16, 16)], 0xFFA000)
    objects('qgroundattack', [(1, 4, 12, 8)], 0x804000, palettes=4)
    fixture = [(0, 2, 10, 10)] * 15
    objects('levelfixtures', fixture, 0xB08030)
    objects('qobjectsd', fixture, 0x90B030)
    objects('qobjectsc', fixture, 0xB09030, palettes=4)
    objects('pickups', [(0, 2, 8, 8)] * 39, 0xFFD700)
    objects('qpickups', [(0, 2, 8, 8)] * 39, 0xFFC040)
    objects('generators', [(0, 2, 14, 14)] * 6, 0x603000)
    objects('qgenerators', [(0, 2, 14, 14)] * 6, 0x703010)
    objects('qforcefield', [(0, 6, 10, 10)] * 18, 0x00FFFF)


class Level:
    def __init__(self, w, h, flags=0, theme=0, walls=(0, 0), floors=(0, 0)):
        self.w, self.h, self.flags, self.theme = w, h, flags, theme
        self.walls, self.floors = walls, floors
        n = w * h
        self.tile, self.variant, self.obj, self.shadow, self.state = [FLOOR] * n, [0] * n, [0] * n, [6] * n, [0] * n
        self.time = self.flash = self.blink = self.stage = self.target = 0
        self.flash_rgb = 0
        self.cover = (0, 0, 0, 0)
        self.rivals = []
        self.items = (0, 0, 0)
        self.heroes, self.monsters, self.projectiles = [], [], []
        self.boss = 0
        self.dragon = None

    def set(self, layer, x, y, value):
        getattr(self, layer)[y * self.w + x] = value

    def fill(self, x0, y0, x1, y1, tile, variant=0):
        for y in range(y0, y1 + 1):
            for x in range(x0, x1 + 1):
                self.set('tile', x, y, tile)
                self.set('variant', x, y, variant)

    def border(self):
        self.fill(0, 0, self.w - 1, 0, UPPER)
        self.fill(0, self.h - 1, self.w - 1, self.h - 1, WALL)
        self.fill(0, 1, 0, self.h - 2, WALL + 1)
        self.fill(self.w - 1, 1, self.w - 1, self.h - 2, WALL + 2)

    def put(self, x, y, obj, state=0, shadow=None):
        self.set('obj', x, y, obj)
        self.set('state', x, y, state)
        if shadow is not None:
            self.set('shadow', x, y, shadow)

    def hero(self, x, y, direction=4, health=0):
        self.heroes.append((x * 64 + 32, y * 64 + 32, direction, health))

    def monster(self, slot, kind, x, y, anim=0, frame=0, direction=4, palette=0, health=10, maximum=10, flags=3):
        self.monsters.append((slot, kind, x * 64 + 32, y * 64 + 32, anim, frame, direction, palette, health, maximum,
                              flags))

    def shot(self, slot, kind, x, y, on_top=0, frame=0, direction=2, start=None, target=0):
        sx, sy = start if start else (x, y)
        self.projectiles.append((slot, kind, on_top, frame, direction, x, y, sx, sy, target))

    def build(self):
        c = self.cover
        out = bytes([self.flags, self.theme, self.walls[0], self.walls[1], self.floors[0], self.floors[1], self.w,
                     self.h]) + struct.pack('>H', self.time)
        out += bytes([self.flash, self.flash_rgb >> 16 & 255, self.flash_rgb >> 8 & 255, self.flash_rgb & 255,
                      self.blink, c[0], c[1], c[2], c[3], self.stage]) + struct.pack('>H', self.target)
        out += bytes([len(self.rivals)]) + b''.join(struct.pack('>H', r) for r in self.rivals) + bytes(self.items)
        for layer in (self.tile, self.variant, self.obj, self.shadow, self.state):
            out += bytes(layer)
        out += bytes([len(self.heroes)]) + b''.join(struct.pack('>HHBB', *h) for h in self.heroes)
        out += bytes([len(self.monsters)]) + b''.join(struct.pack('>BbHHBBBBBBB', *m) for m in self.monsters)
        out += bytes([self.boss])
        if self.dragon:
            head, segments = self.dragon
            out += bytes(head[:7]) + struct.pack('>HH', *head[7:]) + b''.join(struct.pack('>HH', *s) for s in segments)
        out += bytes([len(self.projectiles)]) + b''.join(struct.pack('>BBBBBHHHHB', *p) for p in self.projectiles)
        return out


QUEST, ALT, OPEN, BOSS, DRAGON, WRAP_X, WRAP_Y, MARKER = 1, 2, 4, 8, 16, 32, 64, 128


def classic_objects(lv):
    """Every classic object kind: fixtures (directions, active and on states), pickups,
    generators by level, doors, and shadows under some of them."""
    for i, g in enumerate((56, 57, 58, 59, 60, 69, 79, 81, 83, 84, 85, 86, 87, 88, 89, 90, 93)):
        lv.put(2 + i % 8, 11 + i // 8, g)
    for d, g in enumerate((64, 65, 66, 67)):
        lv.put(11 + d, 11, g, state=d | (4 if d == 1 else 0))
    for i, g in enumerate((73, 75, 76, 77, 78)):
        lv.put(11 + i, 12, g, state=8 if i % 2 == 0 else 0)
    for i, g in enumerate((94, 95, 96, 111, 123, 124, 125, 126, 130, 131, 132)):
        lv.put(4 + i % 6, 4 + i // 6, g, shadow=i % 6)
    lv.put(13, 3, 1, state=0)
    lv.put(14, 3, 1, state=2)
    lv.put(15, 3, 2, state=1)
    lv.put(12, 6, 25, shadow=2)
    lv.put(14, 6, 30, shadow=3)


def level0():
    """Classic: walls (lower, upper, breakable in both states), floor variants, every object kind,
    the classic monsters, the heroes' and monsters' projectiles on both passes, items as icons
    and keys as a count. Also the demo's level."""
    lv = Level(20, 20, 0, 0, walls=(0, 1), floors=(0, 0))
    lv.border()
    lv.fill(8, 8, 8, 9, BREAK, 0)
    lv.fill(9, 8, 9, 9, BREAK + 1, 0)
    lv.set('state', 8, 8, 2 << 5)
    lv.set('state', 8, 9, 2 << 5)
    lv.set('state', 9, 8, 1 << 5)
    lv.fill(2, 2, 3, 2, FLOOR, 5)
    lv.fill(2, 3, 3, 3, 40, 0)
    lv.fill(10, 1, 10, 5, WALL + 3)
    classic_objects(lv)
    lv.hero(3, 3, direction=4)
    for slot in range(7):
        lv.monster(slot, slot, 3 + 2 * slot, 7, direction=slot, palette=slot % 3)
    lv.shot(0, 255, 3 * 64 + 40, 4 * 64)
    # a shot under the ghost, one over the grunt, a rock two fifths of its way to the thief
    lv.shot(12, 5, 3 * 64 + 32, 7 * 64 + 32)
    lv.shot(13, 8, 5 * 64 + 32, 7 * 64 + 32, on_top=1)
    lv.shot(14, 4, 9 * 64, 13 * 64, start=(3 * 64, 15 * 64), target=6)
    lv.shot(15, 3, 5 * 64, 14 * 64, on_top=1)
    for i, t in enumerate((9, 10, 12, 13)):
        lv.shot(16 + i, t, (12 + i) * 64 + 32, 10 * 64 + 32, on_top=i % 2)
    lv.items = (2, 4, 0b000101)
    lv.rivals = [300, 150, 80, 40]
    lv.target = 100
    return lv


def level1():
    """Classic, timed, wrapping on both axes, a floor palette, items as a count and a key icon."""
    lv = Level(16, 16, WRAP_X | WRAP_Y, 0, walls=(1, 3), floors=(1, 2))
    lv.fill(6, 6, 9, 6, WALL + 4)
    lv.fill(6, 9, 9, 9, UPPER + 2)
    lv.fill(12, 12, 12, 13, BREAK + 2)
    for x, y, g in ((0, 0, 94), (15, 0, 95), (0, 15, 96), (15, 15, 97), (1, 0, 98), (0, 1, 99), (2, 2, 100)):
        lv.put(x, y, g, shadow=1)
    lv.put(15, 1, 56)
    lv.put(3, 12, 26)
    lv.hero(0, 0, direction=2)
    lv.monster(0, 1, 14, 14)
    lv.monster(1, 3, 1, 14, palette=2)
    lv.shot(12, 3, 15 * 64 + 40, 2 * 64, direction=6)
    lv.time = 800
    lv.items = (5, 1, 0b110000)
    lv.rivals = [250, 120]
    lv.target = 60
    return lv


def quest_map(lv):
    lv.border()
    lv.fill(2, 9, lv.w - 3, 9, RIVER, 0)
    for x in range(2, lv.w - 2):
        lv.set('variant', x, 9, x % 9)
    lv.fill(2, 10, 6, 10, RIVER + 1, 3)
    lv.fill(7, 10, 10, 10, RIVER + 2, 1)
    lv.fill(11, 10, 13, 11, RIVER + 3, 0)
    lv.fill(2, 2, 4, 2, FLOOR, 4)
    lv.fill(5, 2, 7, 2, 45, 2)
    lv.fill(15, 3, 15, 6, UPPER + 5)


def quest_objects(lv):
    """Quest fixtures, pickups, generators, closed and open doors and force fields."""
    for i, g in enumerate((56, 57, 58, 59, 60, 64, 65, 66, 67, 69, 73, 75, 79, 81, 90)):
        lv.put(2 + i % 8, 4 + i // 8, g, state=(i & 3) | (12 if i % 3 == 0 else 0))
    for i, g in enumerate((94, 95, 111, 124, 125, 126)):
        lv.put(2 + i, 6, g, shadow=i % 6)
    lv.put(8, 6, 43)
    lv.put(10, 6, 44, state=16)
    lv.put(12, 6, 1, state=1)
    lv.put(13, 6, 3, state=2)
    for i, g in enumerate(range(7, 25)):
        lv.put(2 + i % 9, 12 + i // 9, g)


def level2():
    """Quest, dungeon theme, open level: rivers (one a chasm onto the drifting background), the
    hero marker, the cover, quest monsters and every quest projectile sheet. Timed: with no score it
    ends not placed, a first score is a new record."""
    lv = Level(24, 20, QUEST | OPEN | MARKER, 0)
    quest_map(lv)
    quest_objects(lv)
    lv.cover = (8, 12, 4, 3)
    lv.hero(4, 8, direction=2)
    for slot in range(5):
        lv.monster(slot, slot, 3 + 3 * slot, 15, palette=slot % 3, flags=3 if slot else 1)
    lv.shot(0, 255, 5 * 64, 8 * 64)
    lv.shot(12, 6, 10 * 64, 7 * 64, start=(4 * 64, 7 * 64), target=3)
    lv.shot(13, 7, 12 * 64, 8 * 64, on_top=1)
    lv.shot(14, 11, 14 * 64, 8 * 64, on_top=1)
    lv.shot(15, 14, 16 * 64, 8 * 64)
    lv.shot(16, 4, 18 * 64, 8 * 64, start=(18 * 64, 2 * 64), target=4)
    lv.items = (1, 0, 0b1)
    lv.rivals = [400, 300, 200, 100]
    lv.target = 50
    lv.stage = 0
    lv.time = 600
    return lv


def level3():
    """Quest, alt theme: its walls (upper walls drawn from their own cells), floors and
    objects. Timed; its target of 0 qualifies any score (the results' qualified page)."""
    lv = Level(16, 16, QUEST | ALT, 1)
    lv.border()
    lv.fill(5, 5, 10, 5, UPPER + 10)
    lv.fill(3, 8, 6, 8, 43, 1)
    quest_objects(lv)
    lv.hero(2, 2)
    lv.monster(0, 1, 10, 10, palette=1)
    lv.items = (3, 3, 0b11)
    lv.rivals = [350, 200, 90]
    lv.target = 0
    lv.stage = 1
    lv.time = 600
    return lv


def level4():
    """Quest boss level (dungeon theme), wrapping vertically only: the boss and its bar, a
    screen flash at the start, the background seen through a chasm. Timed; two rivals, so it ends
    on the podium."""
    lv = Level(20, 16, QUEST | BOSS | WRAP_Y, 3)
    quest_map(lv)
    lv.hero(4, 4)
    lv.monster(0, 7, 10, 5, palette=3, health=30, maximum=50)
    lv.monster(1, 0, 6, 12, palette=1)
    lv.boss = 0
    lv.flash, lv.flash_rgb = 4, 0xFFFFFF
    lv.put(6, 4, 94)
    lv.rivals = [500, 250]
    lv.target = 10
    lv.stage = 1
    lv.time = 600
    return lv


def level5():
    """Quest dragon level with four heroes: every dragon part, the multiplayer HUD, the heroes
    blinking at the start; the last quest level (timed: the quest complete page)."""
    lv = Level(24, 20, QUEST | BOSS | DRAGON, 2)
    quest_map(lv)
    lv.hero(5, 15, direction=0)
    lv.hero(7, 15, direction=0, health=20)
    lv.hero(9, 15, direction=1, health=10)
    lv.hero(11, 15, direction=7, health=5)
    lv.monster(3, 8, 12, 5, health=80, maximum=100)
    lv.boss = 3
    segments = [((14 + i) * 64, (6 + i % 2) * 64) for i in range(7)]
    lv.dragon = ((1, 3, 1, 4, 5, 2, 4, 12 * 64, 9 * 64), segments)
    lv.blink = 20
    lv.put(6, 14, 95)
    lv.rivals = [900, 600, 300]
    lv.target = 10
    lv.stage = 2
    lv.time = 600
    return lv


LEVELS = (level0, level1, level2, level3, level4, level5)


def main():
    art()
    tables()
    sheets()
    for i, make in enumerate(LEVELS):
        write('/level%d.bin' % i, make().build())
