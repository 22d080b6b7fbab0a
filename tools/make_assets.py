#!/usr/bin/env python3
# Writes the game's placeholder assets into src/main/assets/ (and the launcher icon):
# PicMan.bin and IMG.bin (characters, layout in shared/picman-data.md), PICS.bin (backgrounds),
# SNDS.bin (sounds), logo.png and impact.ttf. Plain solid shapes and short plain tones only.
# Needs Debian's imagemagick (JPEG), sox, lame, vorbis-tools and fonts-liberation (the font).
# Run from the project root: python3 tools/make_assets.py
import os, shutil, struct, subprocess, tempfile, zlib

ASSETS = 'src/main/assets'
FONT = '/usr/share/fonts/truetype/liberation/LiberationSansNarrow-Bold.ttf'


def png(w, h, argb):
    """8-bit RGBA PNG of one solid colour, with no colour-space chunks."""
    pixel = bytes([(argb >> 16) & 255, (argb >> 8) & 255, argb & 255, argb >> 24])
    raw = b''.join(b'\0' + pixel * w for _ in range(h))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def pack(files):
    """PackIMG layout: u16 count, per entry u8 name length, name, absolute u32 offset; then the data."""
    head = 2 + sum(1 + len(name) + 4 for name, _ in files)
    out, offset = struct.pack('>H', len(files)), head
    for name, data in files:
        out += struct.pack('>B', len(name)) + name.encode('ascii') + struct.pack('>I', offset)
        offset += len(data)
    return out + b''.join(data for _, data in files)


# --- PicMan.bin --------------------------------------------------------------------------------
def u8(v): return struct.pack('>B', v & 255)
def u16(v): return struct.pack('>H', v)
def s8s(vals): return bytes(v & 255 for v in vals)
def text(s): return u16(len(s.encode('cp1251'))) + s.encode('cp1251') if s else u16(0)
def rgb(c): return b'\0' + u8(c >> 16) + u8(c >> 8) + u8(c)


def tail(name, tail8, pars, head=False):
    return (u8(1) + text(name) + u8(tail8) + u8(len(pars)) + s8s(pars)
            + u8(4) + s8s([0, 0, 0, 0]) + u8(5) + s8s([0, 0, 1 if head else 0, 0, 0]) + u8(0))


LEGS, BODY, HEAD, EYES, MOUTH, ARM, PALM = range(1, 8)
TAILS = [tail('legs', 0, [0]), tail('body', 1, [-3, 2, 0, 0, 4, 4, 0, 2]),
         tail('head', 2, [0, 0, 6, 8, 9, 19], head=True),
         tail('eyes', 5, [0, 0, 1, 3, 3, 2, 3, 4, 3, 3, 2, 13, 3, 12, 3, 14, 3, 13, 2]),
         tail('mouth', 6, [0, 0]), tail('arm', 3, [4, 2]), tail('palm', 4, [])]


def slot(nom, colour):
    return u16(nom) + rgb(colour) + u16(0) + u16(0)


def garb(legs_colour, body_colour, hands):
    arms = slot(ARM, 0) + slot(PALM, 0) + slot(ARM, 0) + slot(PALM, 0) if hands else u16(0) * 4
    return (u8(1) + text('') + s8s([1, 1]) + slot(LEGS, legs_colour) + slot(BODY, body_colour)
            + arms + u16(0))


def person(skin):
    return (u8(1) + text('') + rgb(skin) + rgb(0x643C14) + s8s([4, 0])
            + slot(HEAD, 0xFFFFFF) + slot(EYES, 0xFFFFFF) + slot(MOUTH, 0xFFFFFF) + u16(0)
            + u8(1) + u16(26) + u8(1) + text(''))


def anim(name, tracks):
    out = text(name) + u8(3) + u16(15) + u8(len(tracks)) + s8s([t for t, _ in tracks])
    for _, changes in tracks:
        out += u8(len(changes)) + b''.join(s8s(c) for c in changes)
    return out


def table(count, records):
    return u16(count) + b''.join(records.get(i, u8(0)) for i in range(1, count + 1))


def picman_bin():
    thing = lambda fil: u8(1) + text(fil) + text('thing') + u8(5) + s8s([0, 0, 0, 0, 1]) + u8(2) + s8s([8, 8])
    garbs = {26: garb(0x3C3CA0, 0xC82828, False), 41: garb(0x3C3CA0, 0x28A028, True),
             42: garb(0x3C3CA0, 0xA028C8, True)}
    skins = {1: 0xF0BE96, 73: 0xC08060, 74: 0xF0D0B0, 75: 0x906040, 76: 0xE0A080, 77: 0xB09070}
    walk = (0, [(0, 1, 0, 0), (1, 0, 0, -2), (2, 2, 0, 0), (3, 0, 0, -2)])
    return (u16(1) + text('skin') + u8(1) + s8s([1]) + bytes([0xF0, 0xBE, 0x96])
            + table(192, {82: thing('thing82'), 192: thing('thing192')})
            + u16(len(TAILS)) + b''.join(TAILS)
            + table(42, garbs)
            + table(77, {i: person(c) for i, c in skins.items()})
            + u16(3) + anim('WALK', [walk]) + anim('WALK2', [walk])
            + anim('WALK+HANDS', [walk, (3, [(0, 1, 0, 0), (2, 2, 0, 0)]), (5, [(0, 2, 0, 0), (2, 1, 0, 0)])]))


WHITE, YELLOW, RED = 0xFFFFFFFF, 0xFFFFFF00, 0xFFA00000


def img_bin():
    images = [('legs_%d.png' % k, png({1: 28, 2: 20}.get(k, 24), 30, WHITE)) for k in range(7)]
    images += [('body.png', png(30, 36, WHITE)), ('head.png', png(28, 28, YELLOW)),
               ('eyes_0.png', png(16, 6, YELLOW)), ('eyes_1.png', png(16, 6, WHITE))]
    images += [('eyes_%d.png' % k, png(16, k, YELLOW)) for k in (2, 3, 4)]
    images += [('mouth_0.png', png(10, 2, RED)), ('mouth_1.png', png(10, 5, RED))]
    images += [('mouth_%d.png' % k, png(10, 3, RED)) for k in (2, 3, 4)]
    images += [('arm_%d.png' % k, png(8, 24, WHITE)) for k in range(5)]
    images += [('palm.png', png(6, 6, YELLOW)),
               ('thing82.png', png(16, 16, 0xFF808080)), ('thing192.png', png(16, 16, 0xFF20A0A0))]
    return pack(images)


# --- PICS.bin, SNDS.bin ------------------------------------------------------------------------
PICS = ['mainmenu.jpg'] + ['%d.jpg' % n for n in range(1, 32) if n != 15]
SOUNDS = ['click0.mp3', 'click1.mp3', 'click2.ogg', 'show_wind.mp3', 'hide_wind.mp3',
          'wrong.mp3', 'tada.mp3', 'say.mp3']


def run(*cmd):
    subprocess.run(cmd, check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)


def pics_bin(tmp):
    files = []
    for i, name in enumerate(PICS):
        # hues spread round the wheel, dark enough that the white and yellow figures stand out
        colour = 'hsl(%d,60%%,%d%%)' % (i * 137 % 360, 30 if i % 2 else 40)
        path = os.path.join(tmp, name)
        run('/usr/bin/convert', '-size', '800x480', 'xc:' + colour, '-strip', '-quality', '90', path)
        files.append((name, open(path, 'rb').read()))
    return pack(files)


def snds_bin(tmp):
    files = []
    for i, name in enumerate(SOUNDS):
        wav, out = os.path.join(tmp, 'tone.wav'), os.path.join(tmp, name)
        run('sox', '-n', '-r', '22050', '-c', '1', '-b', '16', wav, 'synth', '0.15', 'sine', str(330 + 110 * i))
        if name.endswith('.ogg'):
            run('oggenc', '-Q', '-o', out, wav)
        else:
            run('lame', '--quiet', '-b', '64', wav, out)
        files.append((name, open(out, 'rb').read()))
    return pack(files)


def main():
    os.makedirs(ASSETS, exist_ok=True)
    write = lambda name, data: open(os.path.join(ASSETS, name), 'wb').write(data)
    write('PicMan.bin', picman_bin())
    write('IMG.bin', img_bin())
    with tempfile.TemporaryDirectory() as tmp:
        write('PICS.bin', pics_bin(tmp))
        write('SNDS.bin', snds_bin(tmp))
    write('logo.png', png(400, 240, 0xFF402080))
    shutil.copyfile(FONT, os.path.join(ASSETS, 'impact.ttf'))
    open('src/main/res/drawable/ic_launcher.png', 'wb').write(png(48, 48, 0xFF2060C0))


if __name__ == '__main__':
    main()
