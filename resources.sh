#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs listed in target/aars.txt onto the class path,
# makes them readable for Debian's aapt, and lets aapt write every R class and the resource APK
# that Robolectric reads (named in com/android/tools/test_config.properties).
set -euo pipefail
t=target; res=(); packages=com.lgt.updater; n=0
rm -rf $t/aar; mkdir -p $t/aar $t/classes/com/android/tools $t/generated-sources/r
IFS=: read -ra aars < $t/aars.txt || true
for aar in "${aars[@]}"; do
  d=$t/aar/$((n++)); unzip -qo "$aar" -d $d
  for jar in $d/classes.jar $d/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
  done
  if [ -d $d/res ]; then
    find $d/res -name '*.xml' -exec sed -i -E -e 's/<id name=/<item type="id" name=/g' \
      -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' \
      -e 's/"@id\//"@+id\//g' {} +
    res+=(-S $d/res)
  fi
  p=$(grep -o -m1 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
  if [ -f $d/classes.jar ] && unzip -p $d/classes.jar | grep -a "${p//.//}/R\\$" > /dev/null; then packages+=:$p; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $packages -J $t/generated-sources/r -F $t/resources.ap_
echo "android_resource_apk=$PWD/$t/resources.ap_" > $t/classes/com/android/tools/test_config.properties
