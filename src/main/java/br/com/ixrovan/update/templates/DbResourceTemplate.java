/*
 * Collects one data source's settings through chained setters and renders them as a single
 * Resource element string. Pool and naming values are written as given, while the driver,
 * validation query and URL come from the attached DbTemplate. The password is encrypted only when
 * asXml runs. Fields are not checked: String.format prints an unset name, auth or type as "null".
 */
package br.com.ixrovan.update.templates;

import br.com.ixrovan.criptografia.util.EncryptDecryptUtil;
import br.com.ixrovan.criptografia.util.InvalidEncryptException;

import org.apache.commons.lang.StringEscapeUtils;

public class DbResourceTemplate {
    DbTemplate databaseTemplate;
    String name;
    String auth;
    String dataSourceClassName;
    /**
     * Written out as maxTotal; like maxIdle and maxWait, it stays 0 unless its setter is called.
     */
    int maxActive;
    int maxIdle;
    /**
     * Written as maxWaitMillis, so the value is in milliseconds; DfeDataSourcesTemplate sets 1000,
     * that is one second.
     */
    int maxWait;
    String userName;
    String password;
    String hostname;
    /**
     * An Integer that stays null until port(...) is called, so port must be set before asXml,
     * because url() unboxes it into the template's int parameter.
     */
    Integer port;
    String databaseName;
    String instanceName;
    String databaseUrl;
    /**
     * Default class name written to the factory attribute unless factory(...) replaces it.
     */
    String factory = "br.com.ixrovan.criptografia.fabrica.FabricaDadosPersonalizado";

    public DbResourceTemplate databaseTemplate(DbTemplate databaseTemplate) {
        this.databaseTemplate = databaseTemplate;
        return this;
    }

    public DbResourceTemplate name(String name) {
        this.name = name;
        return this;
    }

    public DbResourceTemplate instanceName(String instanceName) {
        this.instanceName = instanceName;
        return this;
    }

    public DbResourceTemplate auth(String auth) {
        this.auth = auth;
        return this;
    }

    /**
     * Despite the setter name, this value fills the element's type attribute.
     */
    public DbResourceTemplate dataSourceClassName(String type) {
        this.dataSourceClassName = type;
        return this;
    }

    public DbResourceTemplate maxActive(int maxActive) {
        this.maxActive = maxActive;
        return this;
    }

    public DbResourceTemplate maxIdle(int maxIdle) {
        this.maxIdle = maxIdle;
        return this;
    }

    public DbResourceTemplate maxWait(int maxWait) {
        this.maxWait = maxWait;
        return this;
    }

    public DbResourceTemplate userName(String userName) {
        this.userName = userName;
        return this;
    }

    public DbResourceTemplate password(String password) {
        this.password = password;
        return this;
    }

    public DbResourceTemplate hostname(String hostname) {
        this.hostname = hostname;
        return this;
    }

    /**
     * The int is autoboxed into the Integer field, so after this call the field is never null.
     */
    public DbResourceTemplate port(int port) {
        this.port = port;
        return this;
    }

    public DbResourceTemplate databaseName(String databaseName) {
        this.databaseName = databaseName;
        return this;
    }

    public DbResourceTemplate databaseUrl(String databaseUrl) {
        this.databaseUrl = databaseUrl;
        return this;
    }

    public DbResourceTemplate factory(String factory) {
        this.factory = factory;
        return this;
    }

    /**
     * Builds one Tomcat-style Resource element; the user name, password and URL are escaped for
     * the XML attribute, so a quote or ampersand in them stays valid XML.
     */
    public String asXml() {
        // Encrypted into a local, so the stored password stays plain for another call to asXml.
        String senha = encryptPassword(password);
        // Twelve placeholders, filled strictly in the order of the format arguments below; the
        // three %d slots take the int pool settings.
        String template = "<Resource name=\"%s\" " + 
                          "auth=\"%s\" " +
                          "type=\"%s\" " +
                          "maxTotal=\"%d\" " +
                          "maxIdle=\"%d\" " +
                          "maxWaitMillis=\"%d\" " +
                          "username=\"%s\" " +
                          "password=\"%s\" " +
                          "driverClassName=\"%s\" " +
                          "validationQuery=\"%s\" " +
                          "url=\"%s\" " + 
                          "factory=\"%s\" />";

        // Argument order must match the attribute order in the template, or values land in the
        // wrong attributes without any error.
        return String.format(template, name, auth, dataSourceClassName, maxActive, maxIdle, maxWait,
                StringEscapeUtils.escapeXml(userName), StringEscapeUtils.escapeXml(senha), driverClassName(),
                validationQuery(), StringEscapeUtils.escapeXml(url()), factory);
    }

    // Encrypts the password for the resource; keeps it unchanged when it cannot be encrypted.
    private String encryptPassword(String password) {
        try {
            return EncryptDecryptUtil.encrypt(password);
        } catch (InvalidEncryptException ie) {
            return password;
        }
    }

    private String driverClassName() {
        // databaseTemplate(...) must be called before asXml, because this and the two helpers
        // below call the template directly.
        return databaseTemplate.driver();
    }

    private String validationQuery() {
        return databaseTemplate.validationQuery();
    }

    private String url() {
        // All five values are passed so SQL Server can append the instance name; the other
        // templates ignore it.
        return databaseTemplate.url(hostname, port, databaseName, instanceName, databaseUrl);
    }
}
