#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: the text table /l1 from texts.txt, the
levels /dmaps from levels.txt, and blank placeholder images and sounds. Run from anywhere."""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'main', 'resources')


def write(name, data):
    with open(os.path.join(OUT, name.lstrip('/')), 'wb') as f:
        f.write(data)


def texts():
    with open(os.path.join(HERE, 'texts.txt'), encoding='utf-8') as f:
        lines = f.read().split('\n')[:-1]
    data = struct.pack('>h', len(lines))
    for line in lines:
        raw = line.encode('utf-8')
        data += struct.pack('>H', len(raw)) + raw
    write('/l1', data)


def level(width, height, time, colours, rows):
    nibbles = []
    out = bytearray([width, height, time, (1 << colours) - 1 & 0xFF, (1 << colours) - 1 >> 8])

    def flush():
        if nibbles:
            out.append(nibbles[0] << 4 | (nibbles[1] if len(nibbles) > 1 else 0))
            del nibbles[:]

    def nibble(n):
        nibbles.append(n)
        if len(nibbles) == 2:
            flush()

    for row in rows:
        for cell in row:
            kind, arg = cell[0], cell[1:]
            if kind == '.':
                nibble(0)
            elif kind == 'b':
                # the piece number takes the next whole byte, and the next cell starts a fresh byte
                nibble(1)
                flush()
                out.append(int(arg))
            elif kind == 'i':
                nibble(2)
                nibble(int(arg))
            elif kind == 'g':
                nibble(3)
            elif kind == 'B':
                nibble(4)
            elif kind in 'dt':
                nibble(5 if kind == 'd' else 6)
                nibble(int(arg) + 1)
    flush()
    assert len(out) < 128
    return bytes([len(out)]) + bytes(out)


def levels():
    data = b''
    stage = None
    with open(os.path.join(HERE, 'levels.txt')) as f:
        for line in f.read().split('\n') + ['']:
            words = line.split()
            if stage is not None and (not words or words[0] == 'stage'):
                data += level(*stage)
                stage = None
            if not words or words[0] == '#':
                continue
            if words[0] == 'stage':
                stage = [int(w) for w in words[1:]] + [[]]
            else:
                stage[-1].append(words)
    write('/dmaps', data)


def png(name, width, height, colour_at):
    rows = b''.join(b'\0' + b''.join(struct.pack('>I', colour_at(x, y))[1:] for x in range(width)) for y in range(height))

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))

    write(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


PALETTE = [0xC04040, 0x40C040, 0x4040C0, 0xC0C040, 0xC040C0, 0x40C0C0, 0xC08040, 0x8040C0,
           0x808080, 0xE0E0E0, 0x406080, 0x804040]


def flat(colour):
    return lambda x, y: colour


def cells(x, y):
    # a sheet of 20-pixel cells, each its own flat colour, so that tiles can be told apart
    return PALETTE[(x // 20 + y // 20 * 5) % len(PALETTE)]


def pieces(x, y):
    # six picture pieces, 3 by 2, each one flat colour on black; the 10-pixel margin keeps a
    # collected piece on screen while it flies into the picture
    col, row = (x - 10) // 53, (y - 10) // 38
    if x < 10 or y < 10 or col > 2 or row > 1 or (x - 10) % 53 in (0, 52) or (y - 10) % 38 in (0, 37):
        return 0
    return PALETTE[col + row * 3] & 0xF0F0F0


def images():
    sizes = {'/dspl_l.png': (240, 320), '/dmbg_l.png': (240, 320), '/h1_l.png': (240, 320), '/h2_l.png': (240, 320),
             '/maptop_l.png': (240, 30), '/mappad.png': (32, 32), '/framet_l.png': (240, 15), '/framepad.png': (32, 32),
             '/bonus_m.png': (80, 52), '/timer_l.png': (380, 16), '/dbg_l.png': (240, 320), '/logos_m.png': (200, 75),
             '/frameb_l.png': (240, 16), '/framel_l.png': (15, 251), '/framer_l.png': (15, 251), '/gamebar_l.png': (240, 30),
             '/dset_l.png': (459, 408)}
    for i, name in enumerate(['greece', 'babylon', 'egypt1', 'egypt2', 'rome', 'carthage', 'atlantis1', 'atlantis2']):
        sizes['/%s_l.png' % name] = (240, 140)
        png('/ap%d_m.png' % (i + 1), 180, 96, pieces)
        png('/ag%d_m.png' % (i + 1), 180, 96, flat(0x806040))
        png('/af%d_m.png' % (i + 1), 180, 96, flat(0x302010))
    for n, (name, size) in enumerate(sorted(sizes.items())):
        png(name, size[0], size[1], flat(PALETTE[n % len(PALETTE)]))
    for name in ['/chipsshr_l.png', '/chipsshr_s_l.png']:
        png(name, 220, 40, cells)
    png('/puff_l.png', 240, 180, cells)


def sounds():
    # silent placeholders: AMR headers with no-data frames, and MIDI files with one empty track
    for name in ['/match.amr', '/bonus.amr', '/frag.amr', '/angry.amr', '/lowtime.amr']:
        write(name, b'#!AMR\n' + b'\x7c' * 50)
    track = b'\x60\xff\x2f\x00'
    midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
    for name in ['/menuse.mid', '/lev1se.mid', '/lev2se.mid', '/lev3se.mid', '/scompse.mid', '/gcompse.mid']:
        write(name, midi)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    texts()
    levels()
    images()
    sounds()
