#!/bin/bash
# Run by pom.xml: unpacks the Jetpack AARs' classes into target/classes, as Maven can't put an AAR on
# a class path, and builds the app's and their resources with aapt into target/app.ap_ and R classes.
set -e
mkdir -p target/{classes,gen}; cd target
for a in androidx.activity:activity{,-compose}:1.9.3 androidx.compose.{runtime:runtime{,-saveable},ui:ui{,-geometry,-graphics,-text,-unit,-util},foundation:foundation{,-layout},animation:animation{,-core},material:material-ripple}-android:1.7.6 \
  androidx.compose.material3:material3-android:1.3.1 androidx.core:core{,-ktx}:1.13.1 androidx.customview:customview-poolingcontainer:1.0.0 androidx.emoji2:emoji2:1.3.0 androidx.arch.core:core-runtime:2.2.0 \
  androidx.lifecycle:lifecycle-{runtime{,-compose},viewmodel}-android:2.8.7 androidx.lifecycle:lifecycle-viewmodel-savedstate:2.8.7 androidx.savedstate:savedstate:1.2.1 androidx.test:monitor:1.8.0; do
  [ -d aar/$a ] || { mvn -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy -Dartifact=$a:aar -DoutputDirectory=aar/$a
    unzip -qo aar/$a/*.aar -d aar/$a; unzip -qo aar/$a/classes.jar -d classes; }
done
# aapt (API 29) knows neither <id> nor android:lStar.
sed -i 's/<id name=/<item type="id" name=/; /"android:lStar"\/>/d' aar/*/res/values/values.xml
sed /dataExtractionRules/d ../src/main/AndroidManifest.xml > AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml -S ../src/main/res $(printf ' -S %s' aar/*/res) -I /usr/share/android-framework-res/framework-res.apk -F app.ap_ -J gen --custom-package androidx.core \
  --extra-packages androidx.activity:androidx.compose.foundation:androidx.compose.material3:androidx.compose.ui:androidx.compose.ui.graphics:androidx.customview.poolingcontainer:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
javac -nowarn -d classes $(find gen -name R.java)
