/*
 * Builds the three-resource XML from a DbProperties record. Its dbType code picks the database
 * template through DbTemplateFactory, and its credentials, host, port, database, instance and URL
 * are passed on unchanged.
 */
package br.com.ixrovan.update.templates;

import br.com.ixrovan.update.DbProperties;

public class DfeDataSourcesTemplateFactory {

    public DfeDataSourcesTemplate create(DbProperties properties) {
        return new DfeDataSourcesTemplate(
                    new DbTemplateFactory().create(properties.dbType),
                    "javax.sql.DataSource", 
                    properties.username, 
                    properties.password, 
                    properties.host, 
                    properties.port, 
                    properties.databaseName,
                    properties.instanceName,
                    properties.databaseUrl);
    }
    
}
