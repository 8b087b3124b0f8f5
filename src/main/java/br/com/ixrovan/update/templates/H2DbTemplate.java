/*
 * Supplies H2 server-mode settings: a non-blank explicit URL is used as is, otherwise a TCP URL is
 * filled in from host, port and database name.
 */
package br.com.ixrovan.update.templates;

import org.apache.commons.lang.StringUtils;

class H2DbTemplate implements DbTemplate {

    @Override
    public String url(String host, int port, String dbName, String dbUrl) {
        // isNotBlank treats null, empty and whitespace-only URLs alike, so all of them fall
        // through to the built URL.
        if (StringUtils.isNotBlank(dbUrl)) {
            return dbUrl;
        }
        return "jdbc:h2:tcp://!host!:!port!/./data/!database!;INIT=CREATE SCHEMA IF NOT EXISTS msaf_dfe;DB_CLOSE_DELAY=-1"
            .replace("!host!", host)
            .replace("!port!", String.valueOf(port))
            .replace("!database!", dbName);
    }

    @Override
    public String url(String host, int port, String dbName, String instanceName, String databaseUrl) {
        // The instance name is dropped.
        return url(host, port, dbName, databaseUrl);
    }

    @Override
    public String driver() {
        return "org.h2.Driver";
    }

    @Override
    public String validationQuery() {
        return QUERY_MSSQL_POSTGRES_H2;
    }

    @Override
    public String getDatabase() {
        return "";
    }
}
