"""Menu variant 2, the start prompt: state 2 asks for sound on or off, state 1 picks the
language."""
from gamedata import *

BACKGROUND = 0xF5E390
BOX = 0xE0C070
SELECTED = 0xC04020


def build():
    m = Menu(default_state=2)
    m.add_fonts()
    title = m.element(e_text(128, 10, 20, 0))
    label = m.element(e_text(100, 12, 0, 0))
    box = m.element(e_rect(100, 14, BOX, BOX))
    selected_box = m.element(e_rect(100, 14, BOX, SELECTED, shadow=SELECTED))
    item_sub = m.sub(group(0, 0, 100, 14, [el(0, 3, 100, 10, label, 2)], element=box, alt=selected_box))

    def item(y, text, actions):
        return call(14, y, 100, 14, item_sub, patches=[(label, 4, [text >> 8, text & 255])],
                    item=(0xFF, steps(up=-1, down=1), actions))

    m.state(2, group(0, 0, 128, 160, [
        el(0, 30, 128, 10, title, 2),
        item(60, 23, [act(SELECT, SET, 1, slot=1), act(SELECT, ACTION, 0)]),
        item(80, 24, [act(SELECT, SET, 0, slot=1), act(SELECT, ACTION, 0)]),
        item(110, 21, [act(SELECT, GOTO, 1)]),
    ]), soft=(14, 0), items=3)
    languages = [22]
    m.state(1, group(0, 0, 128, 160, [
        el(0, 30, 128, 10, m.element(e_text(128, 10, 21, 0)), 2),
    ] + [item(60 + 20 * i, text, [act(SELECT, SET, i, slot=0), act(SELECT, RETURN, 0)])
         for i, text in enumerate(languages)]), soft=(14, 0), items=len(languages))
    return m.build()
