#!/bin/sh
# Makes the stand-ins' certificate (every name in stubs/hosts, and 1.1.1.1, which the VPN
# network's relay carries to the probe stand-in) and a trust store holding only it.
set -e
out=target/stand-ins
[ -f "$out/truststore.p12" ] && exit 0
mkdir -p "$out"
keytool -genkeypair -keystore "$out/standin.p12" -storetype PKCS12 -storepass northstar \
  -alias standin -keyalg EC -groupname secp256r1 -validity 3650 -dname "CN=vpn-service.example" \
  -ext "SAN=dns:vpn-service.example,dns:www.cloudflare.com,dns:ident.me,dns:connectivitycheck.gstatic.com,ip:1.1.1.1"
keytool -exportcert -keystore "$out/standin.p12" -storepass northstar -alias standin -file "$out/standin.crt"
keytool -importcert -noprompt -keystore "$out/truststore.p12" -storetype PKCS12 -storepass northstar \
  -alias standin -file "$out/standin.crt"
