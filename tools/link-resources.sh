#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AAR libraries' classes onto the class path, links the
# app's resources with theirs by Debian's aapt2 keeping every id that R.java gives, writes the library R classes
# and the test config Robolectric reads.  Usage: link-resources.sh <build dir> <framework-res.apk>
set -euo pipefail
out=$1; fw=$2
root=$(cd "$(dirname "$0")/.." && pwd)
pkg=com.cyrivia.voicescreenlock
work=$out/aar-unpacked; flat=$out/res-flat; gen=$out/generated-sources/r
rm -rf "$work" "$flat" "$gen" "$out/r-java"
mkdir -p "$work" "$flat" "$gen" "$out/classes" "$out/test-classes/com/android/tools"

# One stable id per field of the committed R.java (a style Theme_X is style/Theme.X).
awk -v p="$pkg" '
  /static final class / { t = $5 }
  /static final int [A-Za-z0-9_]+=0x7f/ {
    split($5, kv, "="); n = kv[1]; v = kv[2]; sub(/;.*/, "", v)
    if (t == "style" && n ~ /^[A-Z]/) gsub(/_/, ".", n)
    print p ":" t "/" n " = " v
  }' "$root/src/main/java/com/cyrivia/voicescreenlock/R.java" > "$out/stable-ids.txt"

libs=(); extra=()
for aar in "$out"/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar); dir=$work/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qq -o "$jar" -d "$out/classes"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$flat/$name.zip"
    libs+=(-R "$flat/$name.zip")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && extra+=("$p")
  fi
done

# Test-only AARs (Robolectric's androidx.test) give their classes to the test class path.
for aar in "$out"/aars-all/*.aar; do
  [ -e "$out/aars/$(basename "$aar")" ] && continue
  dir=$work/test-$(basename "$aar" .aar); unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qq -o "$jar" -d "$out/test-classes"; done
done

aapt2 compile --dir "$root/src/main/res" -o "$flat/app.zip"
aapt2 link -I "$fw" --manifest "$root/src/main/AndroidManifest.xml" --auto-add-overlay \
  --stable-ids "$out/stable-ids.txt" -o "$out/resources.ap_" --java "$out/r-java" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" "${libs[@]}" -R "$flat/app.zip"

# The app's own R.java is the committed one; only the library R classes are added.
rm -f "$out/r-java/${pkg//.//}/R.java"
cp -r "$out/r-java/." "$gen/"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
PROPS
