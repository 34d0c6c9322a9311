#!/usr/bin/env python3
"""Builds the master database from setting.sql and zips it to src/main/assets/Setting.zip
(one entry, the SQLite file "Setting"), and writes one setting template per model to
src/main/assets/NAB/<data|data_en|data_zh>/<model label>/<label>_standard.nab from the model's
InitValue rows (and <label>_NN.nab presets from InitValue rows named so), in SerialFrame's
layout: ID length, ASCII model id, text length, ASCII label, value count, 255-byte value area,
memo length, UTF-8 memo.
Run from anywhere: python3 src/main/db/build_setting.py"""
import os, sqlite3, tempfile, zipfile

here = os.path.dirname(os.path.abspath(__file__))
out = os.path.join(here, '..', 'assets', 'Setting.zip')
with tempfile.TemporaryDirectory() as tmp:
    db_path = os.path.join(tmp, 'Setting')
    db = sqlite3.connect(db_path)
    with open(os.path.join(here, 'setting.sql'), encoding='utf-8') as f:
        db.executescript(f.read())
    db.commit()
    models = db.execute('select ModelId, ModelLabel, DataLength from Model').fetchall()
    for model_id, label, length in models:
        # the standard template, then the model's presets: InitValue rows named <label>_NN
        for name, file_name in [(label, label + '_standard')] + [(n, n) for (n,) in db.execute(
                'select distinct InitName from InitValue where InitName glob ? order by InitName',
                (label + '_[0-9][0-9]',))]:
            values = [v for (v,) in db.execute(
                'select InitVal from InitValue where InitName = ? order by ByteIndex', (name,))]
            values = (values + [0] * length)[:length]
            for folder, memo in (('data', '標準設定'), ('data_en', 'Standard settings'), ('data_zh', '标准设置')):
                fid, text, msg = str(model_id).encode('ascii'), label.encode('ascii'), memo.encode('utf-8')
                frame = bytes([len(fid)]) + fid + bytes([len(text)]) + text + bytes([len(values)])
                frame += bytes(values) + bytes(255 - len(values)) + bytes([len(msg)]) + msg
                nab_dir = os.path.join(here, '..', 'assets', 'NAB', folder, label)
                os.makedirs(nab_dir, exist_ok=True)
                with open(os.path.join(nab_dir, file_name + '.nab'), 'wb') as f:
                    f.write(frame)
    db.close()
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with zipfile.ZipFile(out, 'w', zipfile.ZIP_DEFLATED) as z:
        z.write(db_path, 'Setting')
print('wrote', os.path.normpath(out))
