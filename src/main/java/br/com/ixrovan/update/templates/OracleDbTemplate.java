/*
 * Supplies Oracle thin-driver settings: a non-blank explicit URL is used as is, otherwise host,
 * port and name are filled into a host:port:name URL.
 */
package br.com.ixrovan.update.templates;

import org.apache.commons.lang.StringUtils;

class OracleDbTemplate implements DbTemplate {

    @Override
    public String url(String host, int port, String dbName, String databaseUrl) {
        if (StringUtils.isNotBlank(databaseUrl)) {
            return databaseUrl;
        }
        // Example: host db, port 1521, name ORCL gives jdbc:oracle:thin:@db:1521:ORCL; a null host
        // or name makes replace throw.
        return "jdbc:oracle:thin:@!host!:!port!:!database!"
            .replace("!host!", host)
            .replace("!port!", String.valueOf(port))
            .replace("!database!", dbName);
    }

    @Override
    public String url(String host, int port, String dbName, String instanceName, String databaseUrl) {
        // The instance name is ignored.
        return url(host, port, dbName, databaseUrl);
    }

    @Override
    public String driver() {
        return "oracle.jdbc.driver.OracleDriver";
    }

    @Override
    public String validationQuery() {
        // Oracle needs the select from dual form because a bare select 1 is not valid there.
        return QUERY_ORACLE;
    }

    @Override
    public String getDatabase() {
        return DATABASE_ORACLE;
    }
}
