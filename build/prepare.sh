#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that Maven copied (it can't put an AAR on a
# class path), builds R and the resource apk with Debian's aapt, and makes the hosts file and
# the self-signed certificate that point the app at the web service replacement in stubs/.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/aapt $t/stubs
unpack() { # $1: folder of AARs, $2: where their classes go
  for aar in "$1"/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
  done
  return 0
}
unpack $t/aar/main $t/classes
unpack $t/aar/test $t/test-classes
res=()
for d in $t/aar/main/*/res; do res+=(-S "$d"); done
packages=androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.coordinatorlayout
packages=$packages:androidx.core:androidx.recyclerview:androidx.transition:androidx.viewpager2
packages=$packages:com.bumptech.glide:com.google.android.material:de.blinkt.openvpn
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  -S stubs/openvpn/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/aapt \
  -F $t/resources.ap_ --extra-packages $packages
printf '127.0.0.1 localhost\n127.0.0.1 vpn-service.example\n' > $t/stubs/hosts
[ -f $t/stubs/vpn-service.p12 ] || keytool -genkeypair -alias vpn-service -keyalg EC \
  -dname CN=vpn-service.example -ext SAN=dns:vpn-service.example -validity 3650 \
  -storetype PKCS12 -keystore $t/stubs/vpn-service.p12 -storepass stubpass -keypass stubpass
