/*
 * Describes one column of a table: its name, whether it is the primary key, its database type and
 * its comment.
 */
package com.example.generator.pojo;

/**
 * 表的一个字段
 */
public class Field {

    private String columnName;

    /**
     * A boxed Boolean, so it can be null as well as true or false; code that unboxes it must
     * handle null.
     */
    private Boolean primaryKey;

    /**
     * The Java type is chosen from this; the test expects BIGINT as Long, DECIMAL as BigDecimal
     * and DATETIME as Date.
     */
    private String dataType;

    private String comment;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public Boolean getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(Boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
