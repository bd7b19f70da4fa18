#!/usr/bin/env python3
"""Fail the build when the hand-written R.java disagrees with the ids aapt assigned (public.xml).
An entry that the app's code uses must exist; one that nothing uses may be absent.
usage: check-r.py HAND_WRITTEN_R AAPT_R"""
import re, sys, pathlib

def fields(path):
    t = re.sub(r'/\*.*?\*/|//[^\n]*', '', open(path).read(), flags=re.S)
    out = {}
    for cm in re.finditer(r'static final class (\w+)\s*\{(.*?)\}', t, re.S):
        for name, val in re.findall(r'static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;', cm.group(2)):
            out[(cm.group(1), name)] = int(val, 0)
    return out

hand, aapt = fields(sys.argv[1]), fields(sys.argv[2])
src = pathlib.Path(sys.argv[1]).parent
used = set()
for f in src.rglob('*.java'):
    if f.name != 'R.java':
        used |= set(re.findall(r'(?<![\w.])R\.(\w+)\.(\w+)', f.read_text()))
bad = []
for (typ, name), v in sorted(hand.items()):
    a = aapt.get((typ, name))
    if a is None:
        if (typ, name) in used: bad.append(f'R.{typ}.{name}: used by the code, but no such resource in res/')
    elif a != v: bad.append(f'R.{typ}.{name} = 0x{v:08x} but aapt assigned 0x{a:08x} (pin it in res/values/public.xml)')
if bad:
    sys.exit('hand-written R.java does not match the resources:\n  ' + '\n  '.join(bad))
print(f'check-r: {len(hand)} hand-written ids checked')
