#!/bin/bash
# Links app and library resources with aapt: R classes for every package, and the resource apk for Robolectric.
set -e
T=target; rm -rf $T/libres $T/generated-sources/r; mkdir -p $T/libres $T/generated-sources/r $T/test-classes/com/android/tools
S=""; P=""
for d in $T/aar/*/; do
  n=$(basename $d)
  if [ -d $d/res ]; then cp -r $d/res $T/libres/$n; S="$S -S $T/libres/$n"; fi
  if [ -f $d/AndroidManifest.xml ]; then pk=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2); [ -n "$pk" ] && P="$P:$pk"; fi
done
# As the Android build's manifest merger does, the Firebase libraries' component registrars join the app's
# manifest, so FirebaseApp finds messaging (whose token fetch then fails here on the placeholder settings).
R=$(grep -ho 'com\.google\.firebase\.components:[A-Za-z0-9_.]*' $T/aar/*/AndroidManifest.xml | sort -u |
  sed 's#.*#<meta-data android:name="&" android:value="com.google.firebase.components.ComponentRegistrar" />#' | tr -d '\n')
# camera-camera2 likewise gives camera-core's metadata service its default CameraXConfig provider, which
# ProcessCameraProvider looks up there.
C=$(cat $T/aar/*/AndroidManifest.xml | tr -s '\n ' ' ' | grep -o '<meta-data [^>]*MetadataHolderService[^>]*/>' | tr -d '\n')
sed "s#</application>#<service android:name=\"com.google.firebase.components.ComponentDiscoveryService\" android:exported=\"false\">$R</service><service android:name=\"androidx.camera.core.impl.MetadataHolderService\" android:enabled=\"false\" android:exported=\"false\">$C</service></application>#" \
  src/main/AndroidManifest.xml > $T/AndroidManifest.xml
# Debian's framework-res is API 29: it knows no dataExtractionRules nor the newer service types, so aapt
# links a copy without them; Robolectric reads the whole manifest.
mkdir -p $T/aapt; sed -E '/android:dataExtractionRules=/d; s/android:foregroundServiceType="[^"]*"//' $T/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
find $T/libres -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g; /<attr name="android:lStar" *\/>/d' {} +
aapt package -f -m --auto-add-overlay --non-constant-id -J $T/generated-sources/r -M $T/aapt/AndroidManifest.xml -S src/main/res -A src/main/assets $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -F $T/resources.ap_
rm -f $T/generated-sources/r/ru/privelor/app/R.java  # the app keeps its hand-written R.java; public.xml pins the same ids
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$T/resources.ap_" "$PWD/$T/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
