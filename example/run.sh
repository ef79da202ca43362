#!/usr/bin/env bash
# Does what the host's installer would (database, schema, key files), then runs the example.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/postgres.sh fme_example
export PGPASSWORD=fme
psql -q -h 127.0.0.1 -U fme -d fme_example -v ON_ERROR_STOP=1 -c "DROP SCHEMA public CASCADE; CREATE SCHEMA public;" \
  -f src/main/resources/fme_nc_schema.sql
root=$(mktemp -d)
for key in public private; do
  keytool -genseckey -alias key1 -keyalg AES -keysize 128 -storetype PKCS12 -keystore "$root/$key.p12" \
    -storepass example-pass -keypass example-pass
done
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp "target/classes:$(cat target/classpath.txt)" example/NamedConnectionExample.java \
  "$root" jdbc:postgresql://127.0.0.1:5432/fme_example "$root/public.p12" "$root/private.p12" example-pass
