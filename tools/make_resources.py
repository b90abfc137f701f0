"""Writes the game's resources into src/main/resources: blank placeholder art, fonts, /hdr with
the texts and music, and the menu files."""
import os
from gamedata import *
import menu01
import menu02
import menu03
import levels

HERE = os.path.dirname(os.path.abspath(__file__))
FONT_COLOUR = 0xC04020


def main():
    os.makedirs(OUT, exist_ok=True)
    for name, height, base in (('large', 8, 5), ('small', 6, 4)):
        image, data = font(height, base, FONT_COLOUR)
        write('/font_%s.png' % name, image)
        write('/font_%s.bin' % name, data)
    write('/menu_button.spr', spr(grid_frames(3, 3, 4, 4), 0xE0C070))
    write('/scroll_lr.png', png(12, 7, 0x5A2010))
    write('/scroll_ud.png', png(7, 12, 0x5A2010))
    tune = midi([(60, 48), (64, 48), (67, 48), (72, 96)])
    quest_tune = midi([(57, 48), (60, 48), (64, 48), (69, 96)])
    menu_music = [b''] * 16
    menu_music[6] = tune
    menu_music[15] = quest_tune
    texts = chunk(read_texts(os.path.join(HERE, 'text_en.txt')))
    empty = chunk([])
    sounds = chunk(menu_music)
    write('/hdr', hdr(['en'], [[empty, empty, empty, empty, texts, sounds, empty, sounds]]))
    write('/menu01.bin', menu01.build())
    write('/menu02.bin', menu02.build())
    write('/menu_levels.png', png(24 * menu01.LEVELS, 24, 0x806040))
    write('/menu_levels.bin', sprite_data(grid_frames(menu01.LEVELS, 1, 24, 24)))
    write('/menu_characters.spr', spr(grid_frames(4, 1, 32, 40), 0x4060A0))
    write('/menu_qcharacters.spr', spr(grid_frames(4, 1, 32, 40), 0x40A060))
    write('/menu03.bin', menu03.build())
    levels.main()


if __name__ == '__main__':
    main()
