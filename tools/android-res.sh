#!/usr/bin/env bash
# Runs in phase generate-sources (exec-maven-plugin), after dependency:copy-dependencies put every AAR in target/aar/.
#  1. installs Debian's aapt (v1) + android-framework-res (API 29) if missing
#  2. unpacks each AAR; classes.jar (+ libs/*.jar) are extracted into target/classes (on both class paths)
#  3. aapt: app res + all AAR res -> target/resources.ap_ (read by Robolectric) and R.java for the app and
#     every AAR package that has resources; javac compiles the R classes into target/classes
set -euo pipefail
BASEDIR=$1
TARGET=$2
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]; then
  SUDO=; [ "$(id -u)" -eq 0 ] || SUDO="sudo -n"
  echo "[android-res] apt-get install aapt android-framework-res" >&2
  $SUDO apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq --no-install-recommends aapt android-framework-res >/dev/null
fi

AAR_DIR=$TARGET/aar
GEN=$TARGET/generated-sources/r
CLASSES=$TARGET/classes
rm -rf "$GEN"; mkdir -p "$GEN" "$CLASSES"

res_args=(-S "$BASEDIR/src/main/res")      # first -S wins: app resources override libraries
pkgs=()
shopt -s nullglob
for aar in "$AAR_DIR"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"; mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$CLASSES" && jar xf "$jar")
  done
  has_res=; [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && has_res=1
  if [ -n "$has_res" ]; then
    # aapt v1 rejects <id name="x"/> ("Found tag id where item is expected"), and android:lStar (API 31)
    # is absent from the API-29 framework-res.apk: rename it to a local attr, keeping the R field core reads.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ] || { [ ! -e "$dir/R.txt" ] && [ -n "$has_res" ]; }; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
rm -f "$CLASSES/META-INF/MANIFEST.MF"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

cmd=(aapt package -f -m --auto-add-overlay --no-version-vectors
     -M "$BASEDIR/src/main/AndroidManifest.xml" -I "$FRAMEWORK_RES"
     "${res_args[@]}" ${extra:+--extra-packages "$extra"}
     -J "$GEN" -F "$TARGET/resources.ap_")
"${cmd[@]}"
javac -nowarn -encoding UTF-8 --release 17 -d "$CLASSES" $(find "$GEN" -name R.java)
