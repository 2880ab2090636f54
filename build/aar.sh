#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar-files, puts their classes.jar
# into target/classes and lets Debian's aapt make R and target/resources.ap_ from the resources.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/aar target/classes target/generated-sources/r
res=()
for f in target/aar-files/*.aar; do
	d=target/aar/$(basename "$f" .aar)
	if [ ! -d "$d" ]; then
		mkdir -p "$d"
		unzip -q -o "$f" -d "$d"
		[ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d target/classes
	fi
	[ -d "$d/res" ] && res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
	-F target/resources.ap_ \
	--extra-packages androidx.appcompat:androidx.core:com.google.android.gms.base:com.google.android.gms.common
