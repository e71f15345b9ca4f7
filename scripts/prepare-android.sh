#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied, puts their classes on the class path,
# fetches Cordova's framework sources and cordova.js from npm and generates R with Debian's aapt.
set -e
target=$1; aars=$2; cordova=$3
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res=()
for f in "$aars"/files/*.aar; do
  d="$aars/$(basename "$f" .aar)"
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
  case "$(basename "$f")" in androidx.test*) out="$target/test-classes" ;; *) out="$target/classes" ;; esac
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out" -x "META-INF/*" || [ $? = 11 ]; fi
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then res+=(-S "$d/res"); fi
done
if [ ! -d "$cordova/package" ]; then
  mkdir -p "$cordova"
  (cd "$cordova" && npm pack --silent cordova-android@8.1.0 >/dev/null && tar xzf cordova-android-8.1.0.tgz)
fi
# The packaged assets: the app's own, and the start page's cordova.js from the Cordova package.
rm -rf "$target/assets" && cp -r src/main/assets "$target/assets"
cp "$cordova/package/bin/templates/project/assets/www/cordova.js" "$target/assets/www/"
aapt package -f -m --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A "$target/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
