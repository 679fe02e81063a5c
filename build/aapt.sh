#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied to target/aars, puts their classes into target/classes
# (so that javac and Robolectric see them) and makes R for the app and for each library package
# with resources, plus the resource apk that Robolectric reads, with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/gen $t/test-config
mkdir -p $t/aar $t/gen $t/classes $t/test-config/com/android/tools
res=(); pkgs=()
for f in $t/aars/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')")
  fi
done
# This aapt does not know android:lStar, and wants <item type="id"> where lifecycle writes <id>.
sed -i '/android:lStar/d' $t/aar/core-1.9.0/res/values/values.xml
sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' $t/aar/lifecycle-runtime-2.3.1/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# core reads ColorStateListItem_android_lStar at SDK >= 31: it gets the index of ColorStateListItem_lStar.
r=$t/gen/androidx/core/R.java
i=$(sed -n 's/.*int ColorStateListItem_lStar *= *\([0-9]*\);.*/\1/p' $r | head -1)
sed -i "0,/int ColorStateListItem_lStar *=/s//int ColorStateListItem_android_lStar = $i;\n        public static final &/" $r
cat > $t/test-config/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.obrirel.player
PROPS
