#!/usr/bin/env bash
# Android's build tools' part, run by pom.xml: Maven puts no AAR on a class path, so their classes go
# into target/classes; aapt makes their R classes and the resources Robolectric reads.
set -e
t=target; mkdir -p $t/gen $t/aar-x $t/classes/com/android/tools
res=() pkgs=()
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename $a .aar); unzip -qo $a -d $d; unzip -qo $d/classes.jar -d $t/classes
  # aapt 1 knows no <id name="…"/> shorthand.
  [ -d $d/res ] && { grep -rl '<id name=' $d/res | xargs -r sed -i 's/<id name=/<item type="id" name=/g'; res+=(-S $d/res); }
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -F $t/res.apk -J $t/gen \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -r $t/gen/ai # The committed R.java stays the app's R.
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' $PWD/$t/res.apk $PWD/src/main/AndroidManifest.xml \
  > $t/classes/com/android/tools/test_config.properties
