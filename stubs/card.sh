#!/usr/bin/env bash
# Stand-in for the bit4id smart card and its middleware: a SoftHSM2 token, a real PKCS#11 token in software.
# stubs/card.sh DIR lays a fresh card in DIR each time it runs: DIR/softhsm2.conf and its tokens/, one token at
# slot 0 with user PIN 12345678 that holds an RSA 2048 key with a self-signed SHA256withRSA certificate,
# DIR/System32/bit4ipki.dll linked to libsofthsm2.so, DIR/pkcs11.cfg for SunPKCS11 on it (keytool and the tests use it),
# and DIR/env, which exports SystemRoot=DIR and SOFTHSM2_CONF.
set -euo pipefail
mkdir -p "$1"
dir=$(cd "$1" && pwd)
rm -rf "$dir/tokens" "$dir/System32"
mkdir -p "$dir/tokens" "$dir/System32"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\n' "$dir" > "$SOFTHSM2_CONF"
softhsm2-util --init-token --free --label bit4id --so-pin 87654321 --pin 12345678 > /dev/null
# SoftHSM2 gives a token the slot id of its serial, which softhsm2-util can't set: a serial of zeros gives slot 0.
serial=$(softhsm2-util --show-slots | awk '$1 == "Serial" && $3 != "" { print $3; exit }')
perl -0777 -pi -e "s/$serial/0000000000000000/" "$dir"/tokens/*/token.object
ln -s /usr/lib/softhsm/libsofthsm2.so "$dir/System32/bit4ipki.dll"
printf 'name = bit4id\nlibrary = %s\nslot = 0\n' "$dir/System32/bit4ipki.dll" > "$dir/pkcs11.cfg"
keytool -keystore NONE -storetype PKCS11 -addprovider SunPKCS11 -providerArg "$dir/pkcs11.cfg" -storepass 12345678 \
	-genkeypair -alias firma -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 365 -dname "CN=Mario Rossi, O=Prova, C=IT"
printf 'export SystemRoot=%q\nexport SOFTHSM2_CONF=%q\n' "$dir" "$SOFTHSM2_CONF" > "$dir/env"
