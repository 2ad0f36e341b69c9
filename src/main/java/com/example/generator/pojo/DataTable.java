/*
 * Holds one table read for generation: its name, its comment, its field list kept as a JSON
 * string, and its class name. Only the class name has a setter, so it is the one value that can be
 * replaced after construction.
 */
package com.example.generator.pojo;

/**
 * 一张表：表名、表注释、字段列表（JSON）与类名
 */
public class DataTable {

    private String name;

    private String comment;

    /**
     * Kept as JSON text rather than parsed objects, so readers must parse it themselves.
     */
    private String fields;

    private String className;

    public DataTable(String name, String comment, String fields, String className) {
        this.name = name;
        this.comment = comment;
        this.fields = fields;
        this.className = className;
    }

    public String getName() {
        return name;
    }

    public String getComment() {
        return comment;
    }

    public String getFields() {
        return fields;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
