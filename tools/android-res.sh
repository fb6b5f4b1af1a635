#!/usr/bin/env bash
# Android resource step for a plain-Maven Android build (run by exec-maven-plugin at generate-sources).
#  1. explodes every AAR that maven-dependency-plugin copied into target/aar/<scope>/
#  2. unzips each AAR's classes.jar (+ libs/*.jar) into target/classes (compile/runtime AARs)
#     or target/test-classes (test-scope AARs), so they are on the compile and test class path
#  3. runs Debian's aapt over src/main/res + every AAR's res/ to generate R.java for the app
#     package, the app's extra packages and every AAR package whose classes use their own R,
#     and the binary resource apk (resources.arsc + compiled xml) Robolectric loads.
# Usage: android-res.sh <basedir> <build dir> <extra R packages a:b:c> [AARs (groupId.artifactId) whose res/ to skip g.a:g.b]
set -euo pipefail
BASE=$1; TARGET=$2; APP_EXTRA=${3:-}; SKIP_RES=${4:-}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets
AARS=$TARGET/aar                     # filled by dependency:copy-dependencies (one subdir per scope)
EXPLODED=$TARGET/aar-exploded
GEN=$TARGET/generated-sources/r
OUT=$TARGET/android
CLASSES=$TARGET/classes
TEST_CLASSES=$TARGET/test-classes

if ! command -v "$AAPT" >/dev/null || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "android-res.sh: needs Debian's aapt and framework-res.apk: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

rm -rf "$EXPLODED" "$OUT"
mkdir -p "$EXPLODED" "$GEN" "$OUT/r" "$CLASSES" "$TEST_CLASSES"

res_args=(-S "$RES")
packages=()
shopt -s nullglob
for scope_dir in "$AARS"/*/; do
  scope=$(basename "$scope_dir")
  case $scope in test) dest=$TEST_CLASSES ;; *) dest=$CLASSES ;; esac
  for aar in "$scope_dir"*.aar; do
    name=$(basename "$aar" .aar)
    dir=$EXPLODED/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    skip=no
    for s in ${SKIP_RES//:/ }; do [[ $name == "$s"-[0-9]* ]] && skip=yes; done
    if [ "$scope" != test ] && [ $skip = no ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
    fi
    # R is generated for the AAR's package only when its classes reference <package>.R
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ] && [ -f "$dir/classes.jar" ] && { unzip -p "$dir/classes.jar" || true; } | grep -aq "${pkg//.//}/R\\$"; then
      packages+=("$pkg")
    fi
  done
done

rm -f "$CLASSES/META-INF/MANIFEST.MF" "$TEST_CLASSES/META-INF/MANIFEST.MF"
extra=$(printf '%s\n' ${APP_EXTRA//:/ } "${packages[@]}" | sort -u | paste -sd: -)
asset_args=()
[ -d "$ASSETS" ] && asset_args=(-A "$ASSETS")

"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" "${res_args[@]}" "${asset_args[@]}" \
  -J "$OUT/r" --extra-packages "$extra" -F "$OUT/resources.ap_"

# copy R.java into the source root only when it changed, so an unchanged build does not recompile
(cd "$OUT/r" && find . -name R.java) | while read -r f; do
  if ! cmp -s "$OUT/r/$f" "$GEN/$f"; then mkdir -p "$(dirname "$GEN/$f")"; cp "$OUT/r/$f" "$GEN/$f"; fi
done
(cd "$GEN" && find . -name R.java) | while read -r f; do [ -f "$OUT/r/$f" ] || rm -f "$GEN/$f"; done
# the next build copies the AARs afresh, so a changed dependency never leaves a stale AAR behind
rm -rf "$AARS"
echo "android-res.sh: R for $(find "$GEN" -name R.java | wc -l) packages, $(( ${#res_args[@]} / 2 )) res dirs -> $OUT/resources.ap_"
