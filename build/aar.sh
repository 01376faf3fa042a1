#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar-main (and target/aar-test), puts each one's
# classes.jar and libs/*.jar on the class path (target/classes, target/test-classes), and lets
# Debian's aapt generate R.java for the app and every library with resources, plus the resources
# apk that Robolectric loads (target/resources.ap_).
set -euo pipefail
base=$1
frameworkRes=$2
target=$base/target
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

resArgs=()
packages=()
unpack() {
	local aar=$1 classesDir=$2
	local name=${aar#$target/}
	local dir=$target/aar/${name//\//_}
	mkdir -p "$dir"
	(cd "$dir" && jar xf "$aar")
	for jarFile in "$dir/classes.jar" "$dir"/libs/*.jar; do
		[ -f "$jarFile" ] && (cd "$classesDir" && jar xf "$jarFile")
	done
	rm -rf "$classesDir/META-INF"
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		resArgs+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
}
while IFS= read -r aar; do unpack "$aar" "$target/classes"; done < <(find "$target/aar-main" -name '*.aar' | sort)
if [ -d "$target/aar-test" ]; then
	while IFS= read -r aar; do unpack "$aar" "$target/test-classes"; done < <(find "$target/aar-test" -name '*.aar' | sort)
fi

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
	-M "$base/src/main/AndroidManifest.xml" \
	-S "$base/src/main/res" "${resArgs[@]}" \
	-I "$frameworkRes" \
	-J "$target/generated-sources/r" \
	--extra-packages "$extra" \
	-F "$target/resources.ap_"
