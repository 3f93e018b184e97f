#!/usr/bin/env bash
# Build step run by Maven at generate-sources (see pom.xml):
#  1. unpacks each AAR that copy-dependencies put in target/aars: classes into target/classes, res for aapt;
#  2. copies src/main/java, less the files listed in build/excluded.txt, to target/filtered-src;
#  3. writes the build's date as a resource and runs Debian's aapt: R classes into target/generated-sources/r, resources into target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar $T/classes $T/generated-sources/r

extra=com.lanvino.common
res_args=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes -x 'META-INF/*'; done
    touch "$dir"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    extra="$extra:$pkg"
  fi
done

rm -rf $T/filtered-src
sed -e 's/#.*//' -e 's/[[:space:]].*//' build/excluded.txt | grep -v '^$' | sort -u > $T/excluded.list || true
(cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./|src/main/java/|') | sort \
  | comm -23 - $T/excluded.list | while read -r f; do
    dest=$T/filtered-src/${f#src/main/java/}
    mkdir -p "$(dirname "$dest")"
    cp -p "$f" "$dest"
  done

# the build's date, from which a trial build counts its days (Utils.Build)
mkdir -p $T/build-res/values
printf '<resources>\n    <string name="build_date" translatable="false">%s</string>\n</resources>\n' "$(date +%F)" \
  > $T/build-res/values/build_date.xml
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res -S $T/build-res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$extra"
