#!/usr/bin/env python3
"""Makes the app's bundled data (src/main/assets) and the server stand-in's files (stubs/server-files).

Run from anywhere: python3 data/make_data.py. Deterministic: a rerun writes the same bytes.
Videos are made with ffmpeg (Debian package); without it, video files already present are kept.
"""
import io, os, shutil, sqlite3, subprocess, tempfile, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
ASSETS = os.path.join(ROOT, 'src/main/assets')
SERVER = os.path.join(ROOT, 'stubs/server-files')

# id, packet_uid, name, bundled, contents: (target_name, description, video, colour, video bundled)
PACKETS = [
    (1, 'darsyar6_mathematical', 'ریاضی ششم', True, [
        ('free_1', 'کسرها', 'm1_v1', 'red', True),
        ('free_2', 'اعداد اعشاری', 'm1_v2', 'orange', False),
        ('page_1', 'تقارن', 'm1_v3', 'yellow', True),
        ('page_2', 'محیط و مساحت', 'm1_v4', 'green', False)]),
    (2, 'darsyar6_sciences', 'علوم ششم', False, [
        ('free_1', 'زنگ علوم', 's2_v1', 'blue', False),
        ('page_1', 'سفرهٔ سلامت', 's2_v2', 'purple', False),
        ('page_2', 'نیرو', 's2_v3', 'cyan', False)]),
    (3, 'darsyar6_quran', 'قرآن ششم', False, [
        ('free_1', 'سورهٔ حمد', 'q3_v1', 'magenta', False),
        ('page_1', 'سورهٔ توحید', 'q3_v2', 'white', False)]),
]
DATA_VERSION = 1
EXT = 'mp4'

ABOUT = '''<!DOCTYPE html>
<html dir="rtl" lang="fa"><head><meta charset="UTF-8"><title>درباره</title></head>
<body>
<h1>درباره‌ی برنامه</h1>
<p>اين برنامه كتاب‌هاي درسي پايه‌ی 6 را با فيلم‌هاي آموزشي همراه مي‌كند. نسخه‌ی 1.0، سال 1396.</p>
<p>وب‌سایت: <a href="http://app-server.example/">app-server.example</a></p>
<p>پشتیبانی: <a href="tel:02100000000">021-00000000</a></p>
</body></html>
'''


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def sqlite_bytes(statements):
    """Runs (sql, params) pairs in a new database file and returns the file's bytes."""
    with tempfile.TemporaryDirectory() as tmp:
        path = os.path.join(tmp, 'x.db')
        db = sqlite3.connect(path)
        for sql, params in statements:
            db.execute(sql, params)
        db.commit()
        db.close()
        with open(path, 'rb') as f:
            return f.read()


def video_bytes(colour, seconds, old_path):
    """A tiny H.264 mp4 of one solid colour, 64x48 at 10 fps, with no metadata or encoder SEI."""
    if shutil.which('ffmpeg') is None:
        with open(old_path, 'rb') as f:  # keep the committed copy
            return f.read()
    with tempfile.TemporaryDirectory() as tmp:
        out = os.path.join(tmp, 'v.mp4')
        subprocess.run(['ffmpeg', '-v', 'error', '-y', '-f', 'lavfi',
                        '-i', 'color=c=%s:s=64x48:r=10:d=%d' % (colour, seconds),
                        '-c:v', 'libx264', '-preset', 'veryslow', '-crf', '40', '-pix_fmt', 'yuv420p',
                        '-threads', '1', '-bsf:v', 'filter_units=remove_types=6', '-map_metadata', '-1',
                        '-fflags', '+bitexact', '-flags:v', '+bitexact', '-movflags', '+faststart', out],
                       check=True)
        with open(out, 'rb') as f:
            return f.read()


def packet_zip(pid, uid, contents):
    """The packet's data set (.xml), its engine file placeholder (.dat) and content database (.db)."""
    base = 'FPD_%s_%d_%d' % (uid, pid, DATA_VERSION)
    xml = ('<?xml version="1.0" encoding="UTF-8"?>\n<QCARConfig>\n  <Tracking>\n'
           + ''.join('    <ImageTarget name="%s" size="200 280"/>\n' % c[0] for c in contents)
           + '  </Tracking>\n</QCARConfig>\n')
    db = sqlite_bytes(
        [('CREATE TABLE `packet_content` (`target_name` VARCHAR , `description` VARCHAR , '
          '`video` VARCHAR , `extension` VARCHAR )', ()),
         ('CREATE INDEX `packet_content_target_name_idx` ON `packet_content` ( `target_name` )', ())]
        + [('INSERT INTO `packet_content` VALUES (?, ?, ?, ?)', (t, d, v, EXT)) for t, d, v, _, _ in contents])
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, 'w', zipfile.ZIP_DEFLATED) as z:
        for ext, data in (('xml', xml.encode()), ('dat', b'FPD\0' + bytes([pid])), ('db', db)):
            z.writestr(zipfile.ZipInfo(base + '.' + ext, (1980, 1, 1, 0, 0, 0)), data, zipfile.ZIP_DEFLATED)
    return buf.getvalue()


def main():
    ar_db = sqlite_bytes(
        [('CREATE TABLE `Packet` (`id` INTEGER , `packet_uid` VARCHAR , `software_id` INTEGER , '
          '`thumbnail` VARCHAR , `name` VARCHAR , `order` INTEGER , `data_version` INTEGER , '
          '`created_at` VARCHAR , `updated_at` VARCHAR , PRIMARY KEY (`id`) )', ())]
        + [('CREATE INDEX `Packet_%s_idx` ON `Packet` ( `%s` )' % (c, c), ()) for c in ('packet_uid', 'name', 'order')]
        + [('INSERT INTO `Packet` (`id`, `packet_uid`, `software_id`, `name`, `order`, `data_version`) '
            'VALUES (?, ?, ?, ?, ?, ?)', (pid, uid, 0, name, pid, DATA_VERSION)) for pid, uid, name, _, _ in PACKETS])
    write(os.path.join(ASSETS, 'data/ar.db'), ar_db)
    for pid, uid, _, bundled, contents in PACKETS:
        zip_dir = os.path.join(ASSETS, 'data/packages') if bundled else os.path.join(SERVER, 'packets')
        write(os.path.join(zip_dir, '%d.zip' % pid), packet_zip(pid, uid, contents))
        for _, _, video, colour, video_bundled in contents:
            served = os.path.join(SERVER, 'videos', uid, video + '.' + EXT)
            data = video_bytes(colour, 1, served)
            write(served, data)
            if video_bundled:
                write(os.path.join(ASSETS, 'data', str(pid), video + '.' + EXT), data)
    intro = os.path.join(ASSETS, 'intro.mp4')
    write(intro, video_bytes('navy', 2, intro))
    write(os.path.join(ASSETS, 'about.html'), ABOUT.encode('utf-8'))


if __name__ == '__main__':
    main()
