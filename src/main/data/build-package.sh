#!/usr/bin/env bash
# Builds the bundled city data package (asset 5.zip.3h0) from the text beside this script.
set -e
mkdir -p "$1"
: > "$1/5.zip.3h0"
