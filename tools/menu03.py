"""Menu variant 3, the in-game menu. States: 0 pause (the options and the ways on), 1 level end
(classic: the level reached; quest: MenuScreen goes on to 6 to 10), 2 play (draws nothing: the
HUD uses the fonts), 3 the hero's place over the level, 4 quit, 5 restart, 6 quest complete,
7 podium, 8 not placed, 9 qualified, 10 new best score, 11 the new record marked."""
from gamedata import *

T_OK, T_SELECT, T_BACK = 13, 14, 16
T = dict(paused=240, resume=241, restart=242, quit=243, sure=244, end=245, no=246, next=247, retry=248,
         carry_on=249, complete=250, podium=251, missed=252, qualified=253, record=254, new_record=255,
         place=256, of=257, menu=258, sound=119, music=120, vibration=121, level=109, hard=122, off=260,
         number=262, reached=280, score=199, best=200, level_no=144, level_score=145, coins=154,
         lives=198, rank=202, stage=205, level_at=206, keys=212)


def build():
    m = Menu(default_state=2)
    m.add_fonts()
    s = Screen(m)
    soft = (T_SELECT, T_SELECT)

    def lines(texts, y):
        """Result lines: (text, arg) each in the small font."""
        return [el(8, y + 10 * i, 112, 10, m.element(e_text(112, 10, t, 1, arg=a))) for i, (t, a) in enumerate(texts)]

    def page(n, title, texts, items, **kw):
        kw.setdefault('soft', soft)
        body = [s.title(T[title])] + lines(texts, 18) + s.column(items, y=124 - 13 * (len(items) - 1))
        m.state(n, group(0, 0, 128, 160, body), items=len(items), **kw)

    toggle = lambda var, command, text: (T[text], stepper(var), command, (var, T['off']))
    page(0, 'paused', [], [toggle(0, 1, 'sound'), toggle(1, 2, 'music'), toggle(2, 3, 'vibration'),
                           (T['level'], stepper(3), 4, (3, T['number'])), toggle(4, 5, 'hard'),
                           (T['resume'], [act(SELECT, ACTION, 0)], 6), (T['restart'], [act(SELECT, GOTO, 5)]),
                           (T['quit'], [act(SELECT, GOTO, 4)])],
         variables=[(0, 0xC2, 0), (1, 0xC2, 1), (2, 0xC2, 2), (3, 0x40 | 8, 3), (4, 0xC2, 4)])
    # Classic: the level reached (variable 0: the level, 10 for the last) and the results.
    reached = m.element(e_text(128, 10, T['reached'], 0))
    reached_sub = m.sub(el(0, 18, 128, 10, reached, 2))
    result = [(T['score'], 0), (T['best'], 0), (T['level_score'], 0), (T['lives'], 0), (T['coins'], 0)]
    m.state(1, group(0, 0, 128, 160, [call(0, 0, 0, 0, reached_sub, [(reached, 6, ('var', 0, 1))])] +
                     lines(result, 34) + s.column([(T['next'], [act(SELECT, ACTION, 9)]),
                                                   (T['end'], [act(SELECT, ACTION, 10)])], y=111)),
            items=2, soft=soft)
    m.state(2, group(0, 0, 128, 160, []))
    # The place over the level: variable 0 the hero's place, variable 1 the number ranked (the
    # level's rivals and the hero).
    place = m.element(e_number(2, 0, value=0))
    count = m.element(e_number(2, 0, value=0))
    box = m.element(e_rect(88, 24, 0xE0C070, 0xC04020))
    place_sub = m.sub(group(20, 60, 88, 24, [el(6, 8, 40, 10, m.element(e_text(40, 10, T['place'], 0))),
                                             el(44, 8, 12, 10, place), el(58, 8, 12, 10, m.element(e_text(12, 10, T['of'], 0))),
                                             el(72, 8, 12, 10, count)], element=box))
    m.state(3, group(0, 0, 128, 160, [call(0, 0, 0, 0, place_sub, [(place, 6, ('var', 0, 4)), (count, 6, ('var', 1, 4))])]), soft=(0, T_BACK))
    page(4, 'sure', [], [(T['quit'], [act(SELECT, ACTION, 7)]), (T['end'], [act(SELECT, ACTION, 5)]),
                         (T['no'], [act(SELECT, RETURN, 0)])])
    page(5, 'restart', [], [(T['restart'], [act(SELECT, ACTION, 4)]), (T['retry'], [act(SELECT, ACTION, 6)]),
                            (T['carry_on'], [act(SELECT, ACTION, 8)])], soft=(T_SELECT, T_BACK))
    page(6, 'complete', [(T['score'], 0), (T['best'], 0), (T['coins'], 1), (T['stage'], 0)],
         [(T['end'], [act(SELECT, ACTION, 10)]), (T['menu'], [act(SELECT, ACTION, 2)])])
    page(7, 'podium', [(T['rank'], 0), (T['level_no'], 0), (T['level_score'], 0), (T['coins'], 4)],
         [(T['next'], [act(SELECT, ACTION, 9)])])
    page(8, 'missed', [(T['level_at'], 0), (T['score'], 0), (T['lives'], 0), (T['rank'], 0)],
         [(T['retry'], [act(SELECT, ACTION, 6)]), (T['end'], [act(SELECT, ACTION, 5)])])
    page(9, 'qualified', [(T['level_score'], 0), (T['coins'], 1), (T['keys'], 2)],
         [(T['next'], [act(SELECT, ACTION, 9)])])
    page(10, 'record', [(T['score'], 0), (T['best'], 0)], [(T_OK, [act(SELECT, GOTO, 11)])])
    # Variable 0 is 1 on a new record: it shows the mark.
    mark = m.element(e_text(128, 10, T['new_record'], 0, visible=0))
    mark_sub = m.sub(el(0, 40, 128, 10, mark, 2))
    m.state(11, group(0, 0, 128, 160, [s.title(T['record']), call(0, 0, 0, 0, mark_sub, [(mark, 1, ('var', 0, 1))])]
                      + lines([(T['score'], 0)], 60) + s.column([(T['next'], [act(SELECT, ACTION, 9)])], y=124)),
            items=1, soft=soft)
    return m.build()
