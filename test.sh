#!/usr/bin/env bash
# Builds the library and runs its tests against the local PostgreSQL database fme_test.
set -euo pipefail
cd "$(dirname "$0")"
bash scripts/postgres.sh fme_test
mvn -B test "$@"
