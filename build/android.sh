#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin): unpacks the Android libraries (AARs) copied into
# target/aar, puts their classes into target/classes, and links the app's res/ with every library's
# res/ in one aapt run. aapt writes R for the app and for each library, and target/resources.ap_,
# the resource file Robolectric loads.
set -euo pipefail
target=$1 repo=$2 framework=$3
cd "$(dirname "$0")/.."
unpacked=$target/aar-unpacked
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r" "$target/test-libs"

# FirebaseUI's AARs are fetched by dependency:get into the local repository, not copied.
for lib in firebase-ui-common firebase-ui-database firebase-ui-storage; do
  cp -u "$repo/com/firebaseui/$lib/7.2.0/$lib-7.2.0.aar" "$target/aar/"
done

resdirs=() packages=()
for aar in "$target"/aar/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  if [ ! -e "$dir/.unpacked" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    # an empty classes.jar makes unzip exit 11
    if [ -f "$dir/classes.jar" ] && [ "$(unzip -Z1 "$dir/classes.jar" | grep -c '\.class$')" != 0 ]; then
      unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/MANIFEST.MF'
    fi
    touch "$dir/.unpacked"
  fi
  [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

# androidx.test:monitor, which Robolectric needs on the tests' class path
if [ ! -f "$target/test-libs/monitor.jar" ]; then
  unzip -q -o -p "$target"/test-aar/monitor-*.aar classes.jar > "$target/test-libs/monitor.jar"
fi

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  --extra-packages "$extra" -I "$framework" -F "$target/resources.ap_"
