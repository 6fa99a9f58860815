#!/usr/bin/env bash
# Makes the stand-ins' HTTPS key and certificate (browse.example, support.example), a trust store
# holding that certificate, and the hosts file a run gives the JVM to point both names here.
set -euo pipefail
out=target/stubs
mkdir -p "$out"
rm -f "$out/keystore.p12" "$out/trust.p12" "$out/stubs.crt"
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 30 -dname CN=browse.example \
  -ext SAN=dns:browse.example,dns:support.example -keystore "$out/keystore.p12" -storetype PKCS12 \
  -storepass changeit -keypass changeit
keytool -exportcert -alias stubs -keystore "$out/keystore.p12" -storepass changeit -file "$out/stubs.crt"
keytool -importcert -noprompt -alias stubs -file "$out/stubs.crt" -keystore "$out/trust.p12" \
  -storetype PKCS12 -storepass changeit
printf '127.0.0.1 browse.example\n127.0.0.2 support.example\n' > "$out/hosts"
