"""Writers for the game's data files: PNG placeholders, sprite data, fonts, MIDI, /hdr, menus.

The menu files follow the layout MenuScreen reads (see Menu below). Run make_resources.py to
write every file under src/main/resources.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name.lstrip('/')), 'wb') as f:
        f.write(data)


def png(w, h, rgb):
    """A blank placeholder: a w x h image of one plain colour."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xFFFFFFFF)
    row = b'\0' + bytes([(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255]) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def sprite_data(frames, parts=0):
    """Sprite data: 8-byte header (frame count, record size), then x, y, w, h and 3-byte parts."""
    size = 4 + 3 * parts
    out = struct.pack('<HHHH', len(frames), 0, size, 0)
    for f in frames:
        out += bytes(f[:4]) + b''.join(struct.pack('<HB', *p) for p in f[4:])
    return out


def grid_frames(columns, rows, w, h):
    return [(c * w, r * h, w, h) for r in range(rows) for c in range(columns)]


def spr(frames, rgb):
    """A .spr file: sprite data followed by a blank image that holds every frame."""
    w = max(f[0] + f[2] for f in frames)
    h = max(f[1] + f[3] for f in frames)
    return sprite_data(frames) + png(w, h, rgb)


NARROW = set("!'.,:;|il`")
WIDE = set('MWmw@#%&')


def font(height, base, rgb):
    """A font: one glyph frame per character 33..126, widths after the letter's shape, laid out
    16 to a row. Returns (image, data)."""
    frames = []
    x = y = 0
    for i, code in enumerate(range(33, 127)):
        c = chr(code)
        w = 1 if c in NARROW else base + 2 if c in WIDE else base
        if i and i % 16 == 0:
            x, y = 0, y + height
        frames.append((x, y, w, height, (code, 0)))
        x += w
    width = max(f[0] + f[2] for f in frames)
    return png(width, y + height, rgb), sprite_data(frames, 1)


def midi(notes):
    """A one-track MIDI file playing the notes (key, ticks) on channel 0."""
    track = b''
    for key, ticks in notes:
        track += b'\x00\x90' + bytes([key, 0x60]) + bytes([ticks]) + b'\x80' + bytes([key, 0])
    track += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def chunk(entries):
    return struct.pack('>H', len(entries)) + b''.join(struct.pack('>H', len(e)) + e for e in entries)


def hdr(languages, chunks_by_language):
    """/hdr: languages, chunk count, per language and chunk an offset and length, then data."""
    count = len(chunks_by_language[0])
    head = bytes([len(languages)]) + b''.join(l.encode() for l in languages) + bytes([count])
    offset = len(head) + 8 * count * len(languages)
    table = b''
    data = b''
    for chunks in chunks_by_language:
        for c in chunks:
            table += struct.pack('>II', offset + len(data), len(c))
            data += c
    return head + table + data


def read_texts(path):
    """Texts: lines 'id: text', with \\n for a new line."""
    texts = {}
    for line in open(path, encoding='utf-8'):
        if ':' in line and line.split(':', 1)[0].strip().isdigit():
            i, t = line.split(':', 1)
            texts[int(i)] = t.strip().replace('\\n', '\n')
    return [texts.get(i, '').encode('utf-8') for i in range(max(texts) + 1)]


# Keys of an action entry: bit numbers of the button mask.
LEFT, RIGHT, UP, DOWN, FIRE, SELECT = 0, 1, 2, 3, 4, 6
# Actions: 0 store variables and go to state, 1 go to state, 2 store and return, 3 return,
# 4 and 5 step a variable, 6 menu action, 7 to 9 set highScores[slot].
GOTO_STORE, GOTO, RETURN_STORE, RETURN, INC, DEC, ACTION, SET = 0, 1, 2, 3, 4, 5, 6, 7


def act(key, action, operand, slot=None, cond=None, other=0):
    out = bytes([(0x80 if cond is not None else 0) | (key << 4) | action, operand & 255])
    if cond is not None:
        out += bytes([cond, other])
    if action in (7, 8, 9):
        out += bytes([slot])
    return out


def steps(up=0, down=0, left=0, right=0):
    return (up & 63) | (down & 63) << 6 | (left & 63) << 12 | (right & 63) << 18


class Menu:
    """A menu file. Header: bytes 2..3 state table, 4..5 subroutine table, 6..7 element block
    start, 8..9 font table (the element block's end), 12..13 sprite list, 16 the default state.
    The element block opens with a 16-bit offset per element."""

    def __init__(self, default_state=0):
        self.default_state = default_state
        self.sprites = []
        self.fonts = []
        self.elements = []
        self.subs = []
        self.states = {}

    def add_fonts(self):
        """Sprites 0 and 1 and fonts 0 and 1: the large font and the small one."""
        self.font(self.sprite('/font_large.png', '/font_large.bin'), 8)
        self.font(self.sprite('/font_small.png', '/font_small.bin'), 6)

    def sprite(self, image, data=''):
        self.sprites.append((image, data))
        return len(self.sprites) - 1

    def font(self, sprite, height, extra=0):
        self.fonts.append(bytes([sprite, height, 0, 0, extra & 255, 0]))
        return len(self.fonts) - 1

    def element(self, data):
        self.elements.append(data)
        return len(self.elements) - 1

    def sub(self, block, patches=()):
        self.subs.append(b'\0' + encode_patches(patches) + block)
        return len(self.subs) - 1

    def state(self, n, body, font=0, colour=0, soft=(0, 0), status=0xFF, items=0, variables=(),
              list1=None, list2=None):
        v = b''.join(bytes([var, flags]) + struct.pack('<I', slot) for var, flags, slot in variables)
        s = bytes([font, colour, soft[0] >> 8, soft[0] & 255, soft[1] >> 8, soft[1] & 255, status, 0, items, len(v)])
        s += v + b'\0\0' + encode_list(list1) + encode_list(list2) + body
        self.states[n] = s

    def build(self):
        count = max(self.states) + 1 if self.states else 0
        pos = 17
        state_table = pos
        pos += 1 + 2 * count
        sub_table = pos
        pos += 2 * len(self.subs)
        state_offsets = []
        body = b''
        for n in range(count):
            state_offsets.append(pos + len(body) if n in self.states else 0)
            body += self.states.get(n, b'')
        sub_offsets = []
        for s in self.subs:
            sub_offsets.append(pos + len(body))
            body += s
        copy_start = pos + len(body)
        table_len = 2 * len(self.elements)
        elements = b''
        element_table = b''
        for e in self.elements:
            element_table += struct.pack('<H', table_len + len(elements))
            elements += e
        copy = element_table + elements
        font_table = copy_start + len(copy)
        fonts = b''.join(self.fonts)
        sprite_list = font_table + len(fonts)
        sprites = bytes([len(self.sprites)]) + b''.join(
            i.encode() + b'\0' + d.encode() + b'\0' + b'\0' for i, d in self.sprites)
        header = struct.pack('<HHHHHHHHB', 0, state_table, sub_table, copy_start, font_table, 0, sprite_list, 0,
                             self.default_state)
        out = header + bytes([count]) + b''.join(struct.pack('<H', o) for o in state_offsets)
        out += b''.join(struct.pack('<H', o) for o in sub_offsets) + body + copy + fonts + sprites
        assert len(out) < 65536
        return out


def encode_list(values):
    if not values:
        return b'\0'
    extra, table = values
    return bytes([3 + 2 * len(table), len(table) - 1]) + struct.pack('<H', extra) + b''.join(
        struct.pack('<H', t) for t in table)


def encode_patches(patches):
    """Patches of the element block: (element, byte, values) sets bytes from byte on; (element,
    byte, ('var', n, size)) writes variable n's low size bytes; ('or', ...) ORs the values in."""
    out = bytes([len(patches)])
    for element, at, values in patches:
        if values and values[0] == 'var':
            out += bytes([element, at - 1, 0x80 | values[2], values[1]])
        elif values and values[0] == 'or':
            out += bytes([element, at - 1, 0x20 | (len(values) - 1)]) + bytes(values[1:])
        else:
            out += bytes([element, at - 1, len(values)]) + bytes(values)
    return out


def regs(x, y, w, h):
    return struct.pack('<HHHH', x, y, w, h)


def group(x, y, w, h, children, element=None, alt=None, shift=False, shift_x=False):
    kind = (0x80 if element is not None else 0) | (0x40 if alt is not None else 0) | (0x20 if shift else 0) | (
        0x10 if shift_x else 0)
    out = bytes([kind]) + regs(x, y, w, h) + bytes([len(children)])
    if element is not None:
        out += bytes([element])
    if alt is not None:
        out += bytes([alt])
    if shift:
        out += b'\0'
    return out + b''.join(children)


def el(x, y, w, h, element, mode=0):
    """Draws an element: mode & 3 is the alignment (1 right, 2 centre), mode >> 2 the overlay."""
    return bytes([2]) + regs(x, y, w, h) + bytes([element, mode])


def call(x, y, w, h, target, patches=(), item=None):
    """Runs subroutine target; an item (command, steps, actions) is selectable."""
    out = bytes([3 | (0x80 if item else 0)]) + regs(x, y, w, h) + bytes([target]) + encode_patches(patches)
    if item:
        command, step, actions = item
        body = b''.join(actions)
        out += struct.pack('<I', (command << 24) | step) + bytes([len(body)]) + body
    return out


def colour(rgb):
    return bytes([(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255])


# Element types.
def e_frame(sprite, frame, palette=0, visible=1):
    return bytes([1, visible, sprite, frame, palette])


def e_rect(w, h, fill, border, shadow=None, visible=1):
    return bytes([5, visible, w, h]) + colour(fill) + colour(border) + colour(shadow or 0) + bytes(
        [0x80 if shadow is not None else 0, 0])


def e_bar(sprite, count, maximum, value=0, palette=0, visible=1):
    return bytes([6, visible, sprite, count, maximum]) + struct.pack('>i', value) + bytes([palette])


def e_text(w, h, text, font, colour_=0, arg=0, visible=1):
    return bytes([7, visible, w, h, text >> 8, text & 255, arg, font, colour_])


def e_wrapped(w, h, text, font, arg=0, visible=1):
    return bytes([8, visible, w, h, text >> 8, text & 255, arg, font, 0, 0, 0, 0, 0])


def e_number(digits, font, colour_=0, value=0, zeros=0, visible=1):
    return bytes([12, visible, digits, zeros, font, colour_]) + struct.pack('>i', value)


def e_status(w, h, kind, text=0, arg=0, visible=1):
    return bytes([16, visible, w, h, kind]) + struct.pack('>ii', text, arg) + bytes(8)


class Screen:
    """The plain screens the menus share: a title, a column of items in boxes (the selected one
    framed), optional values shown as texts that follow a variable, and pages of wrapped text."""

    def __init__(self, m, colour=0xE0C070, selected=0xC04020):
        self.m = m
        self.label = m.element(e_text(100, 12, 0, 0))
        self.value = m.element(e_text(40, 12, 0, 0))
        box = m.element(e_rect(100, 12, colour, colour))
        framed = m.element(e_rect(100, 12, colour, selected, shadow=selected))
        self.item_sub = m.sub(group(0, 0, 100, 12, [el(0, 2, 100, 10, self.label, 2)], element=box, alt=framed))
        self.value_sub = m.sub(group(0, 0, 100, 12, [el(4, 2, 60, 10, self.label, 0), el(60, 2, 36, 10, self.value, 1)],
                                     element=box, alt=framed))
        self.hidden = m.element(e_rect(1, 1, 0, 0, visible=0))
        self.none_sub = m.sub(group(0, 0, 0, 0, []))

    def command(self, command, actions=(), patches=(), sub=None):
        """A selectable item that draws nothing of its own (or sub): its command and actions."""
        return call(0, 0, 0, 0, self.none_sub if sub is None else sub, list(patches), (command, 0, list(actions)))

    def title(self, text, y=4):
        return el(0, y, 128, 10, self.m.element(e_text(128, 10, text, 0)), 2)

    def item(self, y, text, actions, command=0xFF, value=None, x=14):
        """An item; value (variable, first text) shows text first + variable at its right."""
        step = steps(up=-1, down=1)
        patches = [(self.label, 4, [text >> 8, text & 255])]
        if value is None:
            return call(x, y, 100, 12, self.item_sub, patches, (command, step, actions))
        var, first = value
        patches += [(self.value, 4, [first >> 8, first & 255]), (self.value, 6, ('var', var, 1))]
        return call(x, y, 100, 12, self.value_sub, patches, (command, step, actions))

    def column(self, items, y=20, gap=13):
        """Items (text, actions[, command[, value]]) one under the other."""
        return [self.item(y + i * gap, *it) for i, it in enumerate(items)]

    def overlay(self, x, y, w, h, overlay):
        return el(x, y, w, h, self.hidden, overlay << 2)

    def page(self, text, y=18, h=118, font=1):
        """Wrapped text paged by up and down, with arrows where there is more."""
        return [el(4, y, 120, h, self.m.element(e_wrapped(120, h, text, font))),
                self.overlay(60, y - 6, 8, 6, 5), self.overlay(60, y + h, 8, 6, 6)]


def stepper(var):
    """Left and right step a variable."""
    return [act(LEFT, DEC, var), act(RIGHT, INC, var)]
