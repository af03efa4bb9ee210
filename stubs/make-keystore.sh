#!/usr/bin/env bash
# Part of the stand-in for the textbook platform's servers (stubs/StubServer.kt). Run by Maven
# before the tests: makes the stand-in's self-signed certificate for the platform's host names,
# once, into the file that surefire's argLine names as the test JVM's trust store. The app's HTTP
# clients load that trust store when ShiCeApplication starts, so it must exist before any test.
# Usage: make-keystore.sh KEYTOOL KEYSTORE PASSWORD
set -euo pipefail
keytool=$1 keystore=$2 password=$3
[ -f "$keystore" ] && exit 0
mkdir -p "$(dirname "$keystore")"
san=$(awk '!/^#/ && NF == 2 { printf "%sdns:%s", sep, $2; sep = "," }' "$(dirname "$0")/hosts")
"$keytool" -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
  -ext "SAN=$san,ip:127.0.0.1" -storetype PKCS12 -keystore "$keystore.tmp" \
  -storepass "$password" -keypass "$password" >/dev/null
mv "$keystore.tmp" "$keystore"
