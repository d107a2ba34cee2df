#!/usr/bin/env bash
# Prepares the test JVM: the classes of test-only AARs, a hosts file that points service.example
# at this machine, and the TLS key of the API stand-in (stubs/service) with a trust store for it.
# Usage: tools/test-setup.sh TARGET_DIR PASSWORD ADDRESS
set -euo pipefail
target=$1 password=$2 address=$3
mkdir -p "$target/test-classes"
for aar in "$target"/test-aars/*.aar; do
    if [ -f "$aar" ]; then unzip -qo -p "$aar" classes.jar > "$target/test-aar.jar" \
        && unzip -qo "$target/test-aar.jar" -d "$target/test-classes"; fi
done
printf '127.0.0.1 localhost\n%s service.example\n' "$address" > "$target/hosts"
if [ ! -f "$target/stub-trust.p12" ]; then
    rm -f "$target/stub-key.p12" "$target/stub.crt"
    keytool -genkeypair -keystore "$target/stub-key.p12" -storetype PKCS12 -storepass "$password" \
        -alias service -keyalg RSA -keysize 2048 -validity 3650 -dname CN=service.example \
        -ext SAN=dns:service.example
    keytool -exportcert -keystore "$target/stub-key.p12" -storepass "$password" -alias service \
        -file "$target/stub.crt"
    keytool -importcert -noprompt -keystore "$target/stub-trust.p12" -storetype PKCS12 \
        -storepass "$password" -alias service -file "$target/stub.crt"
fi
