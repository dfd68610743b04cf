#!/usr/bin/env python3
"""Writes the string tables /XX.jutf8 that GameSession.loadStrings reads, from XX.txt beside this file.

Each line of XX.txt is "id text"; "\\n" in a text is a line break, and an id the game never reads
may be left out (it gets an empty text). Ids 0-101 are group 0 and 102-235 group 1. A table is a
short N, N pairs of int start/end ids, then every text as Java UTF.
"""
import os, struct, sys

GROUPS = [(0, 102), (102, 236)]
here = os.path.dirname(os.path.abspath(__file__))
out_dir = sys.argv[1]
os.makedirs(out_dir, exist_ok=True)
for name in sorted(os.listdir(here)):
    if not name.endswith(".txt"):
        continue
    texts = {}
    with open(os.path.join(here, name), encoding="utf-8") as f:
        for line in f:
            line = line.rstrip("\n")
            if line:
                key, _, text = line.partition(" ")
                texts[int(key)] = text.replace("\\n", "\n")
    data = struct.pack(">h", len(GROUPS))
    for start, end in GROUPS:
        data += struct.pack(">ii", start, end)
    for i in range(GROUPS[-1][1]):
        encoded = texts.get(i, "").encode("utf-8")
        data += struct.pack(">H", len(encoded)) + encoded
    with open(os.path.join(out_dir, name[:-4] + ".jutf8"), "wb") as f:
        f.write(data)
