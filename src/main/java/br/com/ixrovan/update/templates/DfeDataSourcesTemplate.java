/*
 * Renders three container data sources, jdbc/dfe, jdbc/auth and jdbc/security, that share one set
 * of connection settings and fixed pool sizes. The XML is built once in the constructor and getXml
 * only returns it, so later changes to the inputs are never seen.
 */
package br.com.ixrovan.update.templates;

public class DfeDataSourcesTemplate {
    private static final String[] DATASOURCES = {"jdbc/dfe", "jdbc/auth", "jdbc/security"};
    private final StringBuilder result = new StringBuilder();

    public DfeDataSourcesTemplate(DbTemplate dbTemplate, 
                                  String driverClassName, 
                                  String username, 
                                  String password, 
                                  String hostname, 
                                  int port, 
                                  String dbName,
                                  String instanceName,
                                  String databaseUrl) {
        // Each resource is followed by a newline, so the three elements come out as three lines in
        // array order.
        for (String ds : DATASOURCES) {
            result.append(new DbResourceTemplate()
                .databaseTemplate(dbTemplate)
                .name(ds)
                .auth("Container")
                .dataSourceClassName("javax.sql.DataSource")
                .maxActive(100)
                .maxIdle(10)
                .maxWait(1000)
                .userName(username)
                .password(password)
                .hostname(hostname)
                .port(port)
                .databaseName(dbName)
                .instanceName(instanceName)
                .databaseUrl(databaseUrl)
                .asXml() + "\n");
        }
    }
    
    /**
     * Returns the same text on every call, since nothing is appended after construction.
     */
    public String getXml() {
        return result.toString();
    }
    
}
