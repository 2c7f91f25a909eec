#!/usr/bin/env bash
# Builds the bundled city data package, asset 5.zip.3h0 (one piece), from the text beside this
# script: 5/5.rgd (SQLite, from 5.sql), 5/6.30 (version marker), 5/citylist.json,
# 5/5_stainfo.zip (stainfo/sta_<id>.htm and .png) and 5/5_b.zip (the two map pages).
set -euo pipefail
src=$(cd "$(dirname "$0")" && pwd)
out=$(mkdir -p "$1" && cd "$1" && pwd)
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
mkdir -p "$work/5" "$work/stainfo"
sqlite3 "$work/5/5.rgd" < "$src/5.sql"
echo 6.30 > "$work/5/6.30"
cp "$src/citylist.json" "$work/5/"
cp "$src"/stainfo/*.htm "$work/stainfo/"
(cd "$work/stainfo" && sqlite3 :memory: < "$src/stainfo/png.sql" > /dev/null)
(cd "$work" && zip -qrX 5/5_stainfo.zip stainfo)
(cd "$src/5_b" && zip -qX "$work/5/5_b.zip" route_map_v5.htm route_map_v5_zht.htm)
rm -f "$out/5.zip.3h0"
(cd "$work" && zip -qrX "$out/5.zip.3h0" 5)
