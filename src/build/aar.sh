# Unpacks each AAR dependency (classes into target/classes, res/ into aapt) and the
# ViewPagerIndicator apklib (src/ compiled with the app, res/ into aapt), then runs aapt once:
# R in target/generated-sources/r, compiled resources in target/resources.ap_.
set -e
res="" pkgs=""
mkdir -p target/classes target/generated-sources/r
for f in target/aar/*.aar target/aar/*.apklib; do
  d=${f%.*}
  rm -rf "$d"; unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -x 'META-INF/*' -d target/classes 2>/dev/null || [ $? = 11 ]; fi
  rm -rf "$d/libs"
  # API 29 made LinearLayout.hasDividerBeforeChildAt protected; the apklib's private override no longer compiles
  [ -f "$d/src/com/viewpagerindicator/IcsLinearLayout.java" ] && sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' "$d/src/com/viewpagerindicator/IcsLinearLayout.java"
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    # androidx.core repeats support-compat's attributes in another format: its R comes from ours
    case "$d" in *androidx.core.core) ;; *) res="$res -S $d/res" ;; esac
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_ \
  -A src/main/assets --custom-package com.evmero.agcampo --extra-packages "${pkgs#:}"
