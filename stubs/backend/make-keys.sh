#!/usr/bin/env bash
# Backend stand-in: makes its TLS key store (server.p12) and the trust store the JVM is given (trust.p12)
# for the app's host names, once, with keytool.
set -euo pipefail
dir=$1; mkdir -p "$dir"
[ -f "$dir/trust.p12" ] && exit 0
names=$(awk '!/^#/ {for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' "$(dirname "$0")/hosts")
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -dname CN=backend.example -ext "SAN=$names" -validity 3650 \
  -keystore "$dir/server.p12" -storepass changeit -storetype PKCS12 >/dev/null 2>&1
keytool -exportcert -alias stub -keystore "$dir/server.p12" -storepass changeit -file "$dir/stub.cer" >/dev/null 2>&1
keytool -importcert -noprompt -alias stub -file "$dir/stub.cer" -keystore "$dir/trust.p12" -storepass changeit -storetype PKCS12 >/dev/null 2>&1
