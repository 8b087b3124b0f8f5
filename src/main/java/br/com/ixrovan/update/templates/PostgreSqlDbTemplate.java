/*
 * Supplies PostgreSQL settings: a non-blank explicit URL is used as is, otherwise host, port and
 * database name are filled into a standard postgresql URL.
 */
package br.com.ixrovan.update.templates;

import org.apache.commons.lang.StringUtils;

class PostgreSqlDbTemplate implements DbTemplate {

    @Override
    public String url(String host, int port, String dbName, String databaseUrl) {
        if (StringUtils.isNotBlank(databaseUrl)) {
            return databaseUrl;
        }
        return "jdbc:postgresql://!host!:!port!/!database!"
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
        return "org.postgresql.Driver";
    }

    @Override
    public String validationQuery() {
        // The same query is shared with SQL Server and H2.
        return QUERY_MSSQL_POSTGRES_H2;
    }

    @Override
    public String getDatabase() {
        return DATABASE_POSTGRESQL;
    }
}
