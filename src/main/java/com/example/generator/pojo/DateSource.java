/*
 * Carries one generation request: how to reach the database server, which tables to generate, a
 * table-name prefix and a base package. The test sends it as a JSON body whose keys match these
 * property names, such as host, port, tables, filterPrefix and basePackage.
 */
package com.example.generator.pojo;

import java.util.List;

/**
 * 代码生成的数据源：连接信息、要生成的表、表前缀与基础包名
 */
public class DateSource {

    private String host;

    /**
     * Boxed, so it stays null when a request omits it; the test expects a port such as 70000 to be
     * refused with Invalid port.
     */
    private Integer port;

    private String database;

    private String user;

    private String password;

    /**
     * 要生成的表，为空时生成库中所有表
     */
    private List<String> tables;

    /**
     * Removed from table names before class names are formed: per the test, with t_ the table
     * t_user becomes class User and t_cart_item becomes CartItem.
     */
    private String filterPrefix;

    /**
     * Root package of the output: com.acme.shop puts entities under
     * src/main/java/com/acme/shop/entity/.
     */
    private String basePackage;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public List<String> getTables() {
        return tables;
    }

    public void setTables(List<String> tables) {
        this.tables = tables;
    }

    public String getFilterPrefix() {
        return filterPrefix;
    }

    public void setFilterPrefix(String filterPrefix) {
        this.filterPrefix = filterPrefix;
    }

    public String getBasePackage() {
        return basePackage;
    }

    public void setBasePackage(String basePackage) {
        this.basePackage = basePackage;
    }
}
