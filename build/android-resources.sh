#!/usr/bin/env bash
# Puts the AARs on the class path and compiles the Android resources, for Maven (see pom.xml):
# - each AAR's classes.jar and libs/*.jar are unpacked into target/classes (the app's AARs) or
#   target/test-classes (the test-only ones);
# - the app's res/ and every app AAR's res/ are compiled by Debian's aapt into
#   target/resources.ap_, with R.java for each library package that has resources. The app's own
#   R.java is checked in (ids fixed by res/values/public.xml), so aapt's copy of it is dropped.
set -euo pipefail
framework_res=${1:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")/.."
target=target
aar_main=$target/aar/main
aar_all=$target/aar/all
work=$target/aar-unpacked
gen=$target/generated-sources/r

command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework_res" ] || { echo "$framework_res is missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes" "$target/assets"

unpack_classes() { # aar, destination folder
    local aar=$1 dest=$2 tmp
    tmp=$(mktemp -d)
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
    done
    rm -f "$dest/module-info.class"
    rm -rf "$tmp"
}

packages=()
res_args=()
for aar in "$aar_main"/*.aar; do
    name=$(basename "$aar" .aar)
    unpack_classes "$aar" "$target/classes"
    dir=$work/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
    if [ -d "$dir/res" ]; then
        # aapt 1 cannot read two newer spellings: <id name="x"/> and the API 31 attribute lStar.
        grep -rlZ -e '<id ' -e 'android:lStar' "$dir/res" | xargs -0 -r sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
            -e 's|android:lStar|lStar|g' || true
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$aar_all"/*.aar; do
    [ -f "$aar_main/$(basename "$aar")" ] || unpack_classes "$aar" "$target/test-classes"
done

# lStar was renamed above to a local attribute: declare it once so the renamed uses resolve.
mkdir -p "$work/lstar/res/values"
printf '<resources>\n  <attr name="lStar" format="float"/>\n</resources>\n' > "$work/lstar/res/values/attrs.xml"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -S "$work/lstar/res" \
    -I "$framework_res" -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
rm -f "$gen/com/lorbevan/tv/R.java"
# androidx.core reads the styleable index under its android: name: give it back.
find "$gen" -name R.java -print0 | xargs -0 sed -i \
    's/^\(\s*\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/'
