/*
 * Defines what each database kind supplies to a pooled data source: a JDBC URL, either built from
 * host, port and database name or taken from an explicit URL, plus the driver class, a validation
 * query and a database label.
 */
package br.com.ixrovan.update.templates;

public interface DbTemplate {

    public static final String QUERY_ORACLE = "select 1 from dual";

    public static final String QUERY_MSSQL_POSTGRES_H2 = "select 1";

    public static final String CRLF = System.getProperty("line.separator");
    
    public String DATABASE_ORACLE = "ORACLE";
    public String DATABASE_SQLSERVER = "SQLSERVER";
    public String DATABASE_POSTGRESQL = "POSTGRESQL";

    public String url(String host, int port, String databaseName, String databaseUrl);

    public String url(String host, int port, String databaseName, String instanceName, String databaseUrl);

    public String driver();

    public String validationQuery();

    public String getDatabase();

}
