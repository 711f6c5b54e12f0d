#!/usr/bin/env python3
"""Writes the placeholder resources (plain one-colour art, no text) to src/main/resources.
Byte layouts follow the readers in GameCanvas; see Frame.java for the Frame sheet layout."""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(w, h, rgb):
    """A w x h PNG filled with one opaque colour."""
    def chunk(t, b):
        return struct.pack('>I', len(b)) + t + b + struct.pack('>I', zlib.crc32(t + b) & 0xFFFFFFFF)
    row = b'\0' + bytes(rgb) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


def colour(name):
    c = zlib.crc32(name.encode())
    return (64 + (c & 127), 64 + (c >> 8 & 127), 64 + (c >> 16 & 127))


def varint(n):
    b = bytearray()
    while True:
        b.append(n & 127 | (128 if n > 127 else 0))
        n >>= 7
        if not n:
            return bytes(b)


def pack(sections):
    """u8 n; n varint lengths; sections back to back."""
    return bytes([len(sections)]) + b''.join(map(varint, map(len, sections))) + b''.join(sections)


def frame(name):
    """One 8x8 module, one colour variant."""
    sheet = png(8, 8, colour(name))
    return struct.pack('>H4hB', 1, 0, 0, 8, 8, 1) + struct.pack('>i', len(sheet)) + sheet


def anim():
    """Ids 0..45: 200 frames (bounds -4,-4,8,8; one ref to module 0 at -4,-4), 32 actions; action a is one
    non-looping step {delay 1, frame a, dx 0, dy 0}. Ends with id 255."""
    nf, na, out = 200, 32, bytearray()
    for i in range(46):
        out += struct.pack('>BH', i, nf) + struct.pack('>4h', -4, -4, 8, 8) * nf
        out += bytes([nf]) + b'\1' * nf + struct.pack('>4h', 0, -4, -4, 0) * nf
        out += bytes([na]) + b'\1' * na + b'\1' * na + bytes(range(na)) + b'\0' * 2 * na
    return bytes(out + b'\xff')


def track():
    """One /trp section: 21 palette RGB, 28 s16 header, then S=200 plain straight flat segments."""
    pal = [(90, 150, 230), (70, 130, 210), (110, 110, 110), (120, 120, 120), (150, 170, 190), (40, 140, 40),
           (50, 160, 50)] + [(60, 140, 60)] * 4 + [(100, 100, 100), (90, 90, 90), (100, 100, 100), (90, 90, 90),
           (130, 130, 130), (40, 120, 40), (40, 120, 40)] + [(60, 140, 60)] * 3
    hdr = [0] * 28
    hdr[4], hdr[6], hdr[7], hdr[8], hdr[10], hdr[11], hdr[12], hdr[13], hdr[18] = \
        100, 1000, 4096, 750, 100, 100, 256, 200, 200
    s = 200
    return (bytes(c for p in pal for c in p) + struct.pack('>28h', *hdr)
            + b'\0' * (2 * s + 2 * s + s)          # segmentTurns, segmentPitches, segmentInsets
            + struct.pack('>h', -1) * s + b'\0' * s  # segmentObjects, segmentFlags (header[14] = 0: no blocks)
            + struct.pack('>h', -1) * s              # segmentBlocks
            # enemyIds, enemyLaterals: an obstacle beside the road every 50 segments
            + b''.join(struct.pack('>bh', 1, 650) if k % 50 == 45 else struct.pack('>bh', -1, 0) for k in range(s))
            # first and second item id and lateral: a pair of item boxes (ids 8..18) every 20 segments
            + b''.join(struct.pack('>bhbh', 8 + k // 20 % 11, 0, 8 + (k // 20 + 5) % 11, 0) if k % 20 == 10
                       else struct.pack('>bhbh', -1, 0, -1, 0) for k in range(s)))


def script():
    """/ss: short count, then per event short line, byte portrait side, byte type. Each of 32 stage scripts is one
    line event (line 0, portrait 0; type 1 left, type 2 right, in turn) and the end marker 200."""
    return struct.pack('>h', 64) + b''.join(struct.pack('>hbB', 0, 0, 1 + k % 2) + struct.pack('>hbB', -1, -1, 200)
                                            for k in range(32))


def midi(i):
    """Format 0 SMF, one track, two short notes."""
    n = 60 + i
    ev = bytes([0, 0x90, n, 80, 48, 0x80, n, 0, 0, 0x90, n + 4, 80, 48, 0x80, n + 4, 0, 0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def main():
    files = {
        'anim.bin': anim(),
        '1_conv': struct.pack('>2048h', *[round(4096 * math.cos(2 * math.pi * k / 2048)) for k in range(2048)]),
        'cti': struct.pack('>h', 411) + b'\0' * 411,
        'ss': script(),
        'cf': b'\0',
        'cfi': struct.pack('>h', 1) + b'\0',
        'ssp': pack([png(360, 360, c) for c in [(40, 60, 120), (0, 0, 0), (60, 90, 40), (90, 40, 60), (30, 30, 30)]]),
        'mmEff': pack([png(16, 16, (255, 255, 200))] * 3),
        'trsp': pack([png(160, 100, (70, 70 + 20 * k, 90)) for k in range(6)]),
        'story': pack([png(240, 160, (200, 200, 230))] * 2),
        'rbp': pack([png(360, 120, (120, 170, 240))] * 6),
        'rsp': pack([png(360, 60, (60, 110, 70))] * 6),
        'rp': pack([png(64, 22, (110, 110, 110) if k % 2 else (125, 125, 125)) for k in range(12)]),
        'trprv': pack([png(80, 80, (40, 40, 40))] * 8),
        'hd': pack([png(8, 8, (0, 0, 0))] * 6),
        'trp': pack([track()] * 13),
    }
    for i in range(9):
        files['sfx%d' % i] = midi(i)
    for n in ['LG', 'ct', 'dl', 'ht', 'OP', 'selp', 'vs', 'dj', 'bn', 'prop', 'efa', 'cd0', 'ui', 'xfc', 'hdp',
              'pin', 'cfp'] + ['UC%d' % i for i in range(4)] + ['rac%d' % i for i in range(5)] \
            + ['grac%d' % i for i in range(7)]:
        files[n] = frame(n)
    os.makedirs(OUT, exist_ok=True)
    for n, b in files.items():
        with open(os.path.join(OUT, n), 'wb') as f:
            f.write(b)


if __name__ == '__main__':
    main()
