#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources): links src/main/res with the resources of
# the androidx AARs that target/aars holds, using Debian's aapt2 against Debian's framework-res.apk.
# Keeps every id of the committed com/valderex/xb/R.java, writes the androidx R classes to
# target/generated-sources/r, puts the AARs' classes into target/classes and tells Robolectric
# where the resource APK and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
out=target/res-build
gen=target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out/aar" "$out/flat" "$gen" target/classes target/test-classes/com/android/tools

links=()
packages=()
for aar in target/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar/$name"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d target/classes
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$out/flat/$name.zip"
        links+=(-R "$out/flat/$name.zip")
    fi
    # A library whose R.txt lists resources has classes that use its own R class.
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt2 compile --dir src/main/res -o "$out/flat/app.zip"

# One line per field of the committed R.java, styleable left out:
# com.valderex.xb:layout/splash = 0x7f0c008c
awk '/static final class/ { type = $5 }
     /static final int [A-Za-z_0-9]+ = / && type != "styleable" {
         sub(";", "", $7); printf "com.valderex.xb:%s/%s = 0x%08x\n", type, $5, $7 }' \
    src/main/java/com/valderex/xb/R.java > "$out/stable-ids.txt"

aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml \
    --stable-ids "$out/stable-ids.txt" \
    --java "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    --auto-add-overlay "${links[@]}" -R "$out/flat/app.zip" \
    -o "$out/res.apk"
# The committed R.java holds the same ids.
rm "$gen/com/valderex/xb/R.java"

cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$top/$out/res.apk
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.valderex.xb
EOF
