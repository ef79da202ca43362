-- PostgreSQL schema of the named connection store (the tables that FMENamedConnectionDB and
-- FMENamedConnectionJDBC use).

CREATE TABLE fme_nc_version (
    versionnum INTEGER NOT NULL
);
INSERT INTO fme_nc_version (versionnum) VALUES (1);

-- username is NULL for a global connection
CREATE TABLE fme_nc_namedconnections (
    ncid SERIAL PRIMARY KEY,
    connectionname VARCHAR(512) NOT NULL,
    username VARCHAR(512),
    servicename VARCHAR(512),
    connectiontype INTEGER NOT NULL
);

-- the key values go with their connection
CREATE TABLE fme_nc_keyvalues (
    ncid INTEGER NOT NULL REFERENCES fme_nc_namedconnections (ncid) ON DELETE CASCADE,
    field VARCHAR(512) NOT NULL,
    value TEXT
);

-- a second insert of the same name fails, so a save falls back to an update
CREATE TABLE fme_nc_webservices (
    servicename VARCHAR(512) PRIMARY KEY,
    sourceservicename VARCHAR(512),
    servicexml TEXT
);

CREATE TABLE fme_nc_ws_parameter (
    service_name VARCHAR(512) NOT NULL,
    order_id INTEGER NOT NULL,
    json_format TEXT
);

CREATE TABLE fme_nc_db_types (
    type_name VARCHAR(512) PRIMARY KEY
);

CREATE TABLE fme_nc_db_parameter (
    type_name VARCHAR(512) NOT NULL,
    order_id INTEGER NOT NULL,
    json_format TEXT
);
