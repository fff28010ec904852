#!/usr/bin/env python3
"""Makes the BraleTia-data folder that the app's copy screen installs.

Run from the repository's root, with the original game's files in original_game_1999/: it copies them
into BraleTia-data/ under the same paths, and writes version.txt (BuildConfig.DATA_VERSION) and
manifest.txt, one line per file: "<CRC32 in hex> <size in bytes> <path>".
"""
import os
import re
import shutil
import sys
import zlib

SOURCE = 'original_game_1999'
FOLDER = 'BraleTia-data'  # CopyActivity.kFolderName
BUILD_CONFIG = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..',
                            'src/main/java/org/braletia/game/BuildConfig.java')


def main():
    if not os.path.isdir(SOURCE):
        print(f'No {SOURCE}/ here: copy the game CD into it and run this from the source root.')
        return 1
    with open(BUILD_CONFIG, encoding='utf-8') as config:
        version = re.search(r'DATA_VERSION\s*=\s*(\d+)', config.read()).group(1)
    shutil.rmtree(FOLDER, ignore_errors=True)
    lines = []
    for parent, folders, names in os.walk(SOURCE):
        folders.sort()
        for name in sorted(names):
            path = os.path.join(parent, name)
            relative = os.path.relpath(path, '.').replace(os.sep, '/')
            target = os.path.join(FOLDER, relative)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with open(path, 'rb') as data:
                content = data.read()
            with open(target, 'wb') as copy:
                copy.write(content)
            lines.append(f'{zlib.crc32(content):08x} {len(content)} {relative}\n')
    with open(os.path.join(FOLDER, 'version.txt'), 'w', encoding='utf-8') as out:
        out.write(version + '\n')
    with open(os.path.join(FOLDER, 'manifest.txt'), 'w', encoding='utf-8') as out:
        out.writelines(lines)
    print(f'Made {FOLDER}/ with {len(lines)} files, data version {version}.')
    return 0


if __name__ == '__main__':
    sys.exit(main())
