/*
 * Maps a database type code to its template: "1" Oracle, "2" PostgreSQL, "3" SQL Server, "4" H2.
 * Any other code, including null, yields null.
 */
package br.com.ixrovan.update.templates;

public class DbTemplateFactory {

    public DbTemplate create(String bd) {
        if ("1".equals(bd)) {
            return new OracleDbTemplate();
        } else if ("2".equals(bd)) {
            return new PostgreSqlDbTemplate();
        } else if ("3".equals(bd)) {
            return new SqlServerDbTemplate();
        } else if ("4".equals(bd)) {
            return new H2DbTemplate();
        }
        return null;
    }

}
