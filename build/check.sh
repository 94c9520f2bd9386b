#!/usr/bin/env bash
# Developer check: compiles every main source (screens included) with freshly generated R into a
# private folder and prints javac's errors. Needs one `mvn compile` first (it unpacks the AARs).
# Usage: bash build/check.sh [grep pattern for file names]
set -uo pipefail
cd "$(dirname "$0")/.."
OUT=$(mktemp -d)
trap 'rm -rf "$OUT"' EXIT
res=(-S src/main/res); pkgs=()
for d in target/aar/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
mkdir -p "$OUT/r" "$OUT/c"
aapt package -f -m --auto-add-overlay -J "$OUT/r" -M src/main/AndroidManifest.xml "${res[@]}" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk || { echo "AAPT FAILED"; exit 1; }
cp="$(cat target/classpath.txt)"
for j in target/aar/*/classes.jar target/aar/*/libs/*.jar; do cp="$cp:$j"; done
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 -d "$OUT/c" -cp "$cp" $(find src/main/java stubs/java "$OUT/r" -name '*.java') > "$OUT/log" 2>&1
grep -E "^(src|stubs)/.*error:" "$OUT/log" | grep -E "${1:-.}" | sort | uniq
echo "errors in all: $(grep -cE 'error:' "$OUT/log")"
