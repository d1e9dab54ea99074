#!/bin/bash
# Android build glue for the Maven build (run by maven-antrun-plugin in generate-sources).
# usage: android-prep.sh BASEDIR TARGETDIR
#  1. unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}-files
#  2. puts their classes.jar (+ libs/*.jar) content into target/classes (main AARs) or
#     target/test-classes (test-only AARs): Maven puts no AAR on a class path itself
#  3. patches AAR res for Debian's aapt v1 (API 29 framework): <id name=x/> -> <item type="id">,
#     drops <attr name="android:lStar"/> (API 31 attr, only in androidx.core's ColorStateListItem)
#  4. runs aapt once over app res + all AAR res: R.java for the app and every AAR package with
#     resources (--extra-packages, non-final ids) into target/generated-sources/aapt, and the
#     binary resource apk for Robolectric into target/robolectric/resources.ap_
#  5. writes target/test-classes/com/android/tools/test_config.properties for Robolectric, with a
#     copy of the main manifest that also declares ComponentActivity for Compose UI tests
set -euo pipefail
BASE=$1; T=$2
A=$T/aar
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "android-prep: aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "android-prep: $FW missing: apt-get install -y android-framework-res" >&2; exit 1; }
mkdir -p "$T/classes" "$T/test-classes" "$A/main" "$A/test"

unpack() { # aar-file dest-dir classes-dir
  local f=$1 d=$2 c=$3
  if [ -f "$d/.done" ] && [ "$d/.done" -nt "$f" ] && [ -f "$c/.aar-$(basename "$d")" ]; then return; fi
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$c" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
  done
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
  fi
  touch "$d/.done" "$c/.aar-$(basename "$d")"
}
for f in "$A"/main-files/*.aar; do [ -e "$f" ] && unpack "$f" "$A/main/$(basename "$f" .aar)" "$T/classes"; done
for f in "$A"/test-files/*.aar; do
  [ -e "$f" ] || continue
  [ -e "$A/main-files/$(basename "$f")" ] && continue       # also a main dependency
  unpack "$f" "$A/test/$(basename "$f" .aar)" "$T/test-classes"
done

MAIN_MANIFEST=$BASE/src/main/AndroidManifest.xml
# Robolectric reads one manifest: the main one plus the activity that Compose UI tests launch.
MANIFEST=$T/test-manifest/AndroidManifest.xml
mkdir -p "$(dirname "$MANIFEST")"
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" android:theme="@style/Theme.DriveNoise" />\n    </application>#' "$MAIN_MANIFEST" > "$MANIFEST"
APP_PKG=$(grep -o 'package="[^"]*"' "$MAIN_MANIFEST" | head -1 | cut -d'"' -f2)

RES_ARGS=(); PKGS=()
[ -d "$BASE/src/main/res" ] && RES_ARGS+=(-S "$BASE/src/main/res")
for d in "$A"/main/*/ "$A"/test/*/; do
  [ -d "$d" ] || continue
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then RES_ARGS+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"); fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)
ASSET_ARGS=(); [ -d "$BASE/src/main/assets" ] && ASSET_ARGS+=(-A "$BASE/src/main/assets")

GEN=$T/generated-sources/aapt; APK=$T/robolectric/resources.ap_
rm -rf "$GEN"; mkdir -p "$GEN" "$(dirname "$APK")"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$MANIFEST" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" -I "$FW" \
  -J "$GEN" ${EXTRA:+--extra-packages "$EXTRA"} -F "$APK"
# the app's R.java stays the one R; res/values/public.xml pins the packaged ids to its values
APP_R=$(echo "$APP_PKG" | tr . /)/R.java
if [ -f "$BASE/src/main/java/$APP_R" ]; then rm -f "$GEN/$APP_R"; fi

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PKG
PROPS
echo "android-prep: $(ls "$A"/main | wc -l) main AARs, $(ls "$A"/test | wc -l) test-only AARs, R for: $APP_PKG:$EXTRA"
