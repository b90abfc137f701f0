"""Menu variant 1, the main menu and its screens. States: 0 main menu, 1 main menu with a saved
game, 2 play, 3 more, 4 options, 5 help, 6 exit, 7 about, 8 level, 9 one level open, 10 level
info, 11 levels or records (MenuScreen picks 8 or 12), 12 and 13 records, 14 name saved,
15 high scores, 16 practice, 17 to 19 practice tips, 20 hero, 21 hero chosen, 22 and 23 hero
stats and story, 24 heroes, 25 to 28 one hero each, 29 the name entry of a new high score."""
from gamedata import *

LEVELS = 4
# Text ids (tools/text_en.txt).
T_SELECT, T_BACK = 14, 16
T = dict(play=100, options=101, scores=102, help=103, more=104, exit=105, cont=106, restart=107,
         new=108, level=109, hero=110, practice=111, heroes=112, about=113, demo=114, quest=115,
         classic=116, info=117, records=118, sound=119, music=120, vibration=121, hard=122, done=123,
         quit=124, yes=125, no=126, more_records=127, levels=128, saved=129, ok=130, tips=131,
         next=132, start=133, stats=134, story=135, one_level=136, chosen=137, 
         off=140, on=141, new_score=142, entered=69, letter=70, help_text=82, about_text=86, level_info=87, tip=88, hero_story=91,
         number=50, names=58, score=63, version=41)


def build():
    m = Menu(default_state=0)
    m.add_fonts()
    levels = m.sprite('/menu_levels.png', '/menu_levels.bin')
    s = Screen(m)
    soft = (T_SELECT, T_BACK)

    def screen(n, title, body, items, **kw):
        kw.setdefault('soft', soft)
        m.state(n, group(0, 0, 128, 160, [s.title(T[title])] + body), items=items, **kw)

    def menu(n, title, items, body=(), **kw):
        screen(n, title, list(body) + s.column(items), len(items), **kw)

    def go(state):
        return [act(SELECT, GOTO, state)]

    back = [act(SELECT, RETURN, 0)]
    main = [(T['play'], go(2)), (T['options'], go(4)), (T['scores'], go(15)), (T['help'], go(5)),
            (T['more'], go(3)), (T['exit'], go(6))]
    menu(0, 'play', main)
    menu(1, 'play', [(T['cont'], [act(SELECT, ACTION, 3)]), (T['restart'], [act(SELECT, ACTION, 4)])] + main)
    menu(2, 'play', [(T['new'], [act(SELECT, ACTION, 0)]), (T['level'], go(8)), (T['hero'], go(20))])
    menu(3, 'more', [(T['practice'], go(16)), (T['heroes'], go(24)), (T['about'], go(7)),
                     (T['demo'], [act(SELECT, ACTION, 8)])])
    toggle = lambda var, command, text: (T[text], stepper(var), command, (var, T['off']))
    menu(4, 'options', [toggle(0, 1, 'sound'), toggle(1, 2, 'music'), toggle(2, 3, 'vibration'),
                        (T['level'], stepper(3), 4, (3, T['number'])), toggle(4, 5, 'hard'),
                        (T['done'], go(0), 6)],
         variables=[(0, 0x82, 0), (1, 0x82, 0), (2, 0x82, 0), (3, LEVELS, 0), (4, 0x82, 0)])
    # Help: left and right pick one of three topics (command 10 turns to its first page).
    help_text = m.element(e_wrapped(120, 112, T['help_text'], 1))
    help_sub = m.sub(group(0, 0, 128, 160, [el(4, 22, 120, 112, help_text)]))
    screen(5, 'help', [s.command(10, stepper(0), [(help_text, 6, ('var', 0, 1))], help_sub),
                       s.overlay(0, 22, 12, 12, 1), s.overlay(116, 22, 12, 12, 2),
                       s.overlay(60, 15, 8, 6, 5), s.overlay(60, 136, 8, 6, 6)], 1,
           variables=[(0, 3, 0)], soft=(0, T_BACK))
    menu(6, 'quit', [(T['yes'], [act(SELECT, ACTION, 7)]), (T['no'], go(0))])
    version = m.element(e_text(128, 10, T['version'], 1))
    screen(7, 'about', [el(0, 16, 128, 10, version, 2)] + s.page(T['about_text'], y=32, h=100) + [s.command(11)], 1,
           soft=(0, T_BACK))
    # Levels: a strip of level pictures, each an item; left and right move the selection and
    # slide the strip (list 1) with it. Select goes on to the kind of game, down to the level's
    # info, up to the records.
    picture = m.element(e_frame(levels, 0))
    framed = m.element(e_rect(30, 30, 0xE0C070, 0xC04020, shadow=0xC04020))
    level_sub = m.sub(group(0, 0, 30, 30, [el(3, 3, 24, 24, picture)], alt=framed))
    strip = group(0, 60, 128, 30, [call(49 + 36 * i, 0, 30, 30, level_sub, [(picture, 3, [i])], (
        0xFF, steps(left=-1 if i else 0, right=1 if i < LEVELS - 1 else 0),
        [act(SELECT, SET, i, slot=0), act(SELECT, GOTO, 9), act(DOWN, GOTO, 10), act(UP, GOTO, 11)]))
                                   for i in range(LEVELS)], shift=True)
    screen(8, 'level', [strip, s.overlay(0, 60, 12, 30, 1), s.overlay(116, 60, 12, 30, 2)], LEVELS,
           list1=(0, [36 * i for i in range(LEVELS)]))
    pick_level = (T['level'], stepper(3), 4, (3, T['number']))
    screen(9, 'one_level', s.column([(T['quest'], [act(SELECT, ACTION, 1)]),
                                (T['classic'], [act(SELECT, ACTION, 2)])], y=40), 2)
    screen(10, 'info', s.page(T['level_info']), 0, soft=(0, T_BACK))
    scores = lambda rows, y: [el(8, y + 12 * i, 60, 10, m.element(e_text(60, 10, T['names'], 0, arg=i))) for i in rows] + [
        el(60, y + 12 * i, 60, 10, m.element(e_text(60, 10, T['score'], 0, arg=i)), 1) for i in rows]
    menu(12, 'records', [(T['more_records'], go(13)), (T['levels'], go(11))], body=scores(range(2), 100))
    screen(13, 'records', scores(range(2, 5), 40), 0, soft=(0, T_BACK))
    menu(14, 'saved', [(T['ok'], go(15))])
    menu(15, 'scores', [(T['ok'], go(0))], body=scores(range(5), 60))
    menu(16, 'practice', [pick_level, (T['practice'], [act(SELECT, ACTION, 5)]), (T['tips'], go(17))],
         variables=[(3, LEVELS, 0)])
    for n in (17, 18, 19):
        screen(n, 'tips', s.page(T['tip'] + n - 17, h=100) + s.column(
            [(T['next'], go(n + 1)) if n < 19 else (T['done'], go(16))], y=126), 1)
    # Heroes: the picture (overlay 15) and the five stat bars (overlays 10 to 14) of hero var 0.
    stats = [s.overlay(60, 84 + 8 * i, 60, 6, 10 + i) for i in range(5)]
    picture = [s.overlay(0, 24, 20, 32, 15), s.overlay(0, 44, 10, 30, 1), s.overlay(50, 44, 10, 30, 2)]
    hero = [(T['hero'], stepper(0) + [act(SELECT, GOTO_STORE, 22)], 0xFF, (0, T['names'] + 88))]
    menu(20, 'hero', hero + [(T['start'], [act(SELECT, ACTION, 6)]), (T['stats'], [act(SELECT, GOTO_STORE, 22)])],
         body=picture + stats, variables=[(0, 0xC0 | 4, 1)])
    menu(21, 'chosen', [(T['cont'], [act(SELECT, ACTION, 3)]), (T['hero'], go(24))])
    screen(22, 'stats', picture[:1] + stats + s.column([(T['story'], go(23))], y=126), 1,
           variables=[(0, 0x40 | 4, 1)])
    screen(23, 'story', s.page(T['hero_story'], h=100), 0, soft=(0, T_BACK))
    menu(24, 'heroes', [(T['names'] + 88 + k, [act(SELECT, SET, k, slot=1), act(SELECT, GOTO, 25 + k)])
                        for k in range(4)])
    for k in range(4):
        screen(25 + k, 'hero', picture[:1] + stats + s.column([(T['start'], [act(SELECT, ACTION, 6)])], y=126), 1,
               variables=[(0, 0x40 | 4, 1)])
    # The name entry (command 40): left and right move the cursor (variable 0), up and down pick
    # its letter (variable 1: 0 to 25 the letters, 26 a blank), arrows above and below the cursor.
    letters = []
    for i in range(3):
        x = 40 + 18 * i
        letters += [el(x, 70, 12, 12, m.element(e_text(12, 12, T['letter'], 0, arg=i)), 2),
                    s.overlay(x, 62, 12, 8, 45 + i), s.overlay(x, 82, 12, 8, 48 + i)]
    entry = [act(LEFT, DEC, 0), act(RIGHT, INC, 0), act(UP, INC, 1), act(DOWN, DEC, 1)]
    screen(29, 'new_score', [el(0, 40, 128, 10, m.element(e_text(128, 10, T['entered'], 0)), 2)] + letters +
           [s.command(40, entry)], 1, variables=[(0, 3, 0), (1, 0x80 | 27, 0)], soft=(T['ok'], 0))
    return m.build()
