#!/bin/bash
# Unpacks the androidx aars (classes into target/classes, res for aapt) and
# builds R.java and target/resources.ap_ with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/classes target/r
res_dirs=()
packages=()
for aar in target/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    rm "$aar"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d target/classes
    fi
    if [ -d "$dir/res" ]; then
        # Debian's aapt (Android 10) reads neither <id> in values nor android:lStar
        find "$dir/res" -path '*/values*' -name '*.xml' -exec \
            sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
        res_dirs+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    ${extra:+--extra-packages "$extra"} -J target/r -F target/resources.ap_
# The lStar attribute was dropped above; androidx.core still reads its index.
find target/r -name R.java -exec sed -i \
    's/^\(\s*public static final int\) ColorStateListItem_lStar=\([0-9]*\);/&\n\1 ColorStateListItem_android_lStar=\2;/' {} +
