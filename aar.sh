#!/usr/bin/env bash
# Run by Maven: unpacks the AARs onto the class path and links all resources with Debian's aapt.
set -e
cd target
rm -rf aars && mkdir -p aars classes/com/android/tools generated-sources/r
res=(-S ../src/main/res) pkgs=
for f in aar/*.aar; do
  d=aars/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
  if [ -d "$d/res" ]; then
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S "$d/res")
  fi
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
rm -f aar/*.aar
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" -J generated-sources/r -F app.ap_
echo "android_resource_apk=$PWD/app.ap_" > classes/com/android/tools/test_config.properties
