/*
 * Supplies SQL Server settings: a non-blank explicit URL is used as is, otherwise host, port and
 * database name are filled in, and a named instance is appended as an instanceName property.
 */
package br.com.ixrovan.update.templates;

import org.apache.commons.lang.StringUtils;

class SqlServerDbTemplate implements DbTemplate {

    @Override
    public String url(String host, int port, String dbName, String databaseUrl) {
        if (StringUtils.isNotBlank(databaseUrl)) {
            return databaseUrl;
        }
        return "jdbc:sqlserver://!host!:!port!;databasename=!database!"
            .replace("!host!", host)
            .replace("!port!", String.valueOf(port))
            .replace("!database!", dbName);
    }

    @Override
    public String url(String host, int port, String dbName, String instance, String databaseUrl) {
        // Checked here first so an explicit URL is returned untouched and never gets an
        // instanceName suffix.
        if (StringUtils.isNotBlank(databaseUrl)) {
            return databaseUrl;
        }

        String url = url(host, port, dbName, databaseUrl);

        // Only null and the empty string are skipped, so a whitespace-only instance is still
        // appended. Example: instance SQLEXPRESS adds ;instanceName=SQLEXPRESS to the URL above.
        if (instance != null && !instance.equals(StringUtils.EMPTY)) {
            return url + ";instanceName=" + instance;
        }
        return url;
    }

    @Override
    public String driver() {
        return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    }

    @Override
    public String validationQuery() {
        return QUERY_MSSQL_POSTGRES_H2;
    }

    @Override
    public String getDatabase() {
        return DATABASE_SQLSERVER;
    }
}
