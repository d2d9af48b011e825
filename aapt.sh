#!/usr/bin/env bash
# Unpacks the AARs (their classes into target/classes), then builds R for the app and the libraries
# and the resource package that Robolectric loads, with Debian's aapt.
# $1 = the framework-res.apk to compile against. Run from the project root (Maven does).
set -eu
out=$PWD/target; gen=$out/generated-sources/r
mkdir -p "$gen" "$out/classes"
args=(); pkgs=()
for aar in "$out"/aars/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"; (cd "$dir" && jar xf "$aar")
        [ -f "$dir/classes.jar" ] && (cd "$out/classes" && jar xf "$dir/classes.jar")
    fi
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    --auto-add-overlay --extra-packages "$extra" -I "$1" -F "$out/resources.ap_"
