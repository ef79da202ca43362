#!/usr/bin/env bash
# Starts the local PostgreSQL (installing Debian's package when it is missing) and makes the
# role fme (password fme) and the database named by the first argument, owned by that role.
set -euo pipefail
db="${1:?database name}"
if ! command -v pg_lsclusters >/dev/null 2>&1; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
read -r ver cluster _ < <(pg_lsclusters --no-header | head -n 1)
if ! pg_lsclusters --no-header | head -n 1 | grep -q online; then
  pg_ctlcluster "$ver" "$cluster" start
fi
as_postgres() { runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 "$@"; }
if [ -z "$(as_postgres -tAc "SELECT 1 FROM pg_roles WHERE rolname = 'fme'")" ]; then
  as_postgres -c "CREATE ROLE fme LOGIN PASSWORD 'fme'"
fi
if [ -z "$(as_postgres -tAc "SELECT 1 FROM pg_database WHERE datname = '$db'")" ]; then
  as_postgres -c "CREATE DATABASE $db OWNER fme"
fi
