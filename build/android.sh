#!/usr/bin/env bash
# Android part of the Maven build: unpacks the AARs that Maven copied to target/aars,
# puts their classes on the class path, makes R and the resource apk with aapt, builds
# the JNI library native-lib and offers Debian's OpenCV under the name the app loads.
set -euo pipefail
T=$(realpath -m "${1:-target}")
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/native

res_args=(-S src/main/res)
packages=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    fi
    out=$T/classes
    case "$name" in androidx.test.*) out=$T/test-classes ;; esac
    if [ -f "$dir/classes.jar" ]; then (cd $out && jar xf "$dir/classes.jar"); fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -d "$dir/res" ] && [ -n "$pkg" ]; then packages+=("$pkg"); fi
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_args[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) \
    -I $FRAMEWORK --extra-packages "$extra" \
    -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_resource_apk=$(realpath $T/resources.ap_)
android_custom_package=com.velleto.xcam
PROPS

JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
if [ ! -f $T/native/libnative-lib.so ] || [ -n "$(find src/main/cpp -newer $T/native/libnative-lib.so)" ]; then
    g++ -O2 -shared -fPIC -std=c++17 -o $T/native/libnative-lib.so src/main/cpp/*.cpp \
        -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" $(pkg-config --cflags --libs opencv4)
fi
ln -sf "$(ls /usr/lib/jni/libopencv_java*.so | head -1)" $T/native/libopencv_java3.so
