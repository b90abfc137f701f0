"""Menu variant 3, the in-game menu. While a level is played it stays loaded at state 2, which
draws nothing: the HUD uses its fonts (font 0 large, font 1 small)."""
from gamedata import *


def build():
    m = Menu(default_state=2)
    large = m.sprite('/font_large.png', '/font_large.bin')
    small = m.sprite('/font_small.png', '/font_small.bin')
    m.font(large, 8)
    m.font(small, 6)
    m.state(2, group(0, 0, 128, 160, []))
    return m.build()
