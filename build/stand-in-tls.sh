#!/usr/bin/env bash
# Run by the pom (generate-test-resources): maps the https host names that the code calls to this
# machine and makes a throw-away self-signed key for the server stand-ins and a trust store for it.
set -euo pipefail
out=$1
mkdir -p "$out"
names="www.api-host.example www.client-portal.example www.market-api.example
pow.europe.albion-online-data.com pow.west.albion-online-data.com pow.east.albion-online-data.com"
{ echo "127.0.0.1 localhost"; for n in $names; do echo "127.0.0.1 $n"; done; } > "$out/hosts"
[ -f "$out/trust.p12" ] && exit 0
san=$(for n in $names; do printf 'dns:%s,' "$n"; done)ip:127.0.0.1
keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -dname CN=stand-in -ext "SAN=$san" \
  -validity 30 -keystore "$out/server.p12" -storetype PKCS12 -storepass stand-in -keypass stand-in
keytool -exportcert -alias stand-in -keystore "$out/server.p12" -storepass stand-in -file "$out/cert.der"
keytool -importcert -noprompt -alias stand-in -file "$out/cert.der" -keystore "$out/trust.p12" \
  -storetype PKCS12 -storepass stand-in
