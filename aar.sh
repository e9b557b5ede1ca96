#!/bin/bash
# Before Maven, which puts no AAR on a class path: Jetpack's classes into target/classes; the resources.
set -e
mkdir -p target/{classes,gen}; cd target
for a in {org.jetbrains.kotlinx:kotlinx-coroutines-{android,core-jvm}:1.8.1,androidx.{collection:collection-jvm:1.4.4,arch.core:core-common:2.2.0,lifecycle:lifecycle-common-jvm:2.8.7}} \
  androidx.{activity:activity{,-compose}:1.9.3,compose.{runtime:runtime{,-saveable},ui:ui{,-geometry,-graphics,-text,-unit,-util},foundation:foundation{,-layout},animation:animation{,-core},material:material-ripple}-android:1.7.6,compose.material3:material3-android:1.3.1,core:core{,-ktx}:1.13.1,customview:customview-poolingcontainer:1.0.0,emoji2:emoji2:1.3.0,arch.core:core-runtime:2.2.0,lifecycle:lifecycle-{runtime{,-compose},viewmodel}-android:2.8.7,lifecycle:lifecycle-viewmodel-savedstate:2.8.7,savedstate:savedstate:1.2.1,test:monitor:1.8.0}:aar; do
  [ -d aar/$a ] || { mvn -q dependency:copy -Dartifact=$a -DoutputDirectory=aar/$a
    unzip -qo aar/$a/*.?ar -d aar/$a; unzip -qo aar/$a/classes.jar -d classes 2>/dev/null || unzip -qo aar/$a/*.jar -d classes; }
done
# aapt (API 29) knows neither <id> nor android:lStar.
sed -i 's/<id name=/<item type="id" name=/; /"android:lStar"\/>/d' aar/*/res/values/values.xml
sed /dataExtractionRules/d ../src/main/AndroidManifest.xml > AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml -S ../src/main/res $(printf ' -S %s' aar/*/res) -I /usr/share/android-framework-res/framework-res.apk -F app.ap_ -J gen --custom-package androidx.core \
  --extra-packages $(grep -ho 'package="[^"]*"' aar/*/AndroidManifest.xml | cut -d'"' -f2 | paste -sd:)
javac -d classes $(find gen -name R.java)
