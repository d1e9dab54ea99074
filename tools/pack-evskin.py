#!/usr/bin/env python3
# Packs a skin folder into an .evskin (format: webskin/EvSkinPackage.kt), entries stored
# uncompressed in name order. Usage: pack-evskin.py src/main/skins/basico \
#   src/main/assets/branorel-skins/skins/basico.evskin
import os, struct, sys

def fnv1a64(data):
    h = 0xcbf29ce484222325
    for b in data:
        h = ((h ^ b) * 0x100000001b3) & 0xFFFFFFFFFFFFFFFF
    return h

src, out = sys.argv[1], sys.argv[2]
names = sorted(os.path.relpath(os.path.join(d, f), src).replace(os.sep, "/")
               for d, _, files in os.walk(src) for f in files)
body = b"EVSKIN01" + struct.pack("<ii", 1, len(names))
for name in names:
    data = open(os.path.join(src, name), "rb").read()
    raw = name.encode()
    body += struct.pack("<iqqQb", len(raw), len(data), len(data), fnv1a64(data), 0) + raw + data
os.makedirs(os.path.dirname(out), exist_ok=True)
open(out, "wb").write(body)
