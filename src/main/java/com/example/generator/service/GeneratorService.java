/*
 * Reads column metadata for one MySQL schema from information_schema and groups it per table into
 * DataTable objects, each carrying its columns as a JSON string. It then renders every Velocity
 * template for each table into an in-memory zip. Data flows from getTables, through the caller
 * (which may rename class names), into generateCode. From there, code renders the templates found
 * by getTemplates into paths built by getFileName. The static type map is shared by all calls.
 * Velocity is initialised once at startup by initVelocity, which must happen before any template
 * is loaded.
 */
package com.example.generator.service;

import cn.hutool.db.DbUtil;
import cn.hutool.db.Entity;
import cn.hutool.db.handler.EntityListHandler;
import cn.hutool.db.sql.SqlExecutor;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidPooledConnection;
import com.alibaba.druid.support.json.JSONUtils;
import com.alibaba.fastjson.JSONObject;
import com.example.generator.config.GeneratorProperties;
import com.example.generator.pojo.DataTable;
import com.example.generator.pojo.DateSource;
import com.example.generator.pojo.Field;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.apache.commons.io.IOUtils;
import org.apache.commons.text.WordUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class GeneratorService {

    private static final Logger log = LoggerFactory.getLogger(GeneratorService.class);

    @Value("${spring.datasource.driverClassName}")
    private String driverClassName;

    /**
     * Returns one row per column of every table in the schema, joined to the table comment and,
     * through the PRIMARY constraint, to its key usage. primaryKey is non-null only for columns in
     * that constraint. Rows are ordered by ordinal_position, so each table's columns keep their
     * declared order within its group.
     */
    private static final String MYSQL_EXECUTE_SQL = "SELECT " +
            "a.column_Name AS columnName , a.data_type AS dataType , " +
            "a.column_comment AS fieldComment , p.column_Name AS primaryKey , " +
            "a.TABLE_NAME AS tableName,t.TABLE_COMMENT as tableComment,  a.IS_NULLABLE as nullAble " +
            "FROM information_schema. COLUMNS a  " +
            "LEFT JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE AS p ON a.table_schema = p.table_schema " +
            "AND a.table_name = p.TABLE_NAME AND a.COLUMN_NAME = p.COLUMN_NAME AND p.constraint_name = 'PRIMARY'  " +
            "JOIN information_schema.TABLES t on a.table_name=t.table_name AND a.table_schema = t.table_schema  WHERE a" +
            ".table_schema = ?  ORDER BY a.ordinal_position";
    private static final String COLUMN_NAME = "columnName";
    private static final String PRIMARY_KEY = "primaryKey";
    private static final String DATA_TYPE = "dataType";
    private static final String FIELD_COMMENT = "fieldComment";
    /**
     * The column comment is stored under this key rather than the FIELD_COMMENT alias, so the row
     * map lines up with Field's comment property.
     */
    private static final String COMMENT = "comment";
    private static final String TABLE_NAME = "tableName";
    private static final String TABLE_COMMENT = "tableComment";

    /**
     * 模板位置与文件路径配置
     */
    @Autowired
    private GeneratorProperties properties;

    /**
     * Opens a short-lived Druid pool for the requested host and database and runs the metadata
     * query once, binding the database name as the schema parameter. Returns one DataTable per
     * table. The connection and pool are closed in the finally block; the pool is also closed when
     * getting a connection fails.
     */
    public List<DataTable> getTables(DateSource dateSource) {
        List<DataTable> result = new LinkedList<>();
        // Validation runs before the URL is assembled, because host, port and database are
        // concatenated into it without escaping.
        checkConnectionTarget(dateSource);
        String url = "jdbc:mysql://" + dateSource.getHost() + ":" + dateSource.getPort() + "/" + dateSource.getDatabase() + "?useUnicode=true&characterEncoding" +
                "=utf-8&useSSL=false";

        DruidDataSource druidDataSource = getDataSource(url, dateSource.getUser(), dateSource.getPassword(),
                driverClassName);

        DruidPooledConnection connection;

        try {
            // Waits at most 5000 ms for a connection. Any failure closes the pool and surfaces as
            // a plain RuntimeException.
            connection = druidDataSource.getConnection(5000L);
        } catch (Exception e) {
            e.printStackTrace();
            druidDataSource.close();
            throw new RuntimeException();
        }

        if (null == connection) {
            try {
                connection.close();
                DbUtil.close(connection);
            } catch (SQLException e) {
                throw new RuntimeException();
            }
            throw new RuntimeException();
        }

        try {
            List<Entity> sqlResult = SqlExecutor.query(connection, MYSQL_EXECUTE_SQL, new EntityListHandler(), dateSource.getDatabase());
            Map<String, List<Map<String, Object>>> stringListMap = new HashMap<>();
            Map<String, String> tableCommentMap = new HashMap<>();
            if (sqlResult != null) {
                // 遍历查询出来的结果根据表明分组进行代码生成
                sqlResult.stream().forEach(rs -> {
                    Map<String, Object> rowData = new HashMap<>();
                    rowData.put(COLUMN_NAME, rs.get(COLUMN_NAME));
                    // Stored as a boolean: true when the join found this column in the PRIMARY
                    // constraint.
                    rowData.put(PRIMARY_KEY, rs.get(PRIMARY_KEY) != null);
                    rowData.put(DATA_TYPE, rs.get(DATA_TYPE));
                    rowData.put(COMMENT, rs.get(FIELD_COMMENT));
                    if (stringListMap.containsKey(rs.get(TABLE_NAME))) {
                        //已经存在Map->list
                        stringListMap.get(rs.get(TABLE_NAME)).add(rowData);
                    } else {
                        List<Map<String, Object>> tmpList = new ArrayList<>();
                        tmpList.add(rowData);
                        if (CollectionUtils.isEmpty(dateSource.getTables())) {
                            stringListMap.put(rs.get(TABLE_NAME).toString(), tmpList);
                        } else if (dateSource.getTables().contains(rs.get(TABLE_NAME).toString())) {
                            stringListMap.put(rs.get(TABLE_NAME).toString(), tmpList);
                        }

                    }
                    // Comments are recorded for every table, including filtered-out ones, but only
                    // tables that have a group are ever read back from this map.
                    tableCommentMap.put(rs.get(TABLE_NAME).toString(), rs.get(TABLE_COMMENT).toString());
                });
                // Iterates a HashMap, so the returned tables come in no particular order.
                for (String key : stringListMap.keySet()) {
                    List<Map<String, Object>> listFields = stringListMap.get(key);
                    String tableComment = tableCommentMap.get(key);
                    // The field map keys (columnName, primaryKey, dataType, comment) match Field's
                    // properties, which lets generateCode parse this JSON back into Field objects.
                    DataTable dataTable = new DataTable(key, tableComment, JSONUtils.toJSONString(listFields), key);
                    result.add(dataTable);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException();
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                    DbUtil.close(connection);
                } catch (SQLException e) {
                    throw new RuntimeException();
                }
            }
            druidDataSource.close();
        }
        return result;
    }


    /**
     * Checks only the values that go into the JDBC URL. Host may contain only letters, digits and
     * -._:[], so host names, IPv4 and bracketed IPv6 pass. Port must be within 0–65535. Database
     * may not contain ?, / or #, which would start a query string, path segment or fragment in the
     * URL. A null host or database skips its check.
     */
    private static void checkConnectionTarget(DateSource dateSource) {
        String host = dateSource.getHost();
        if (host != null && !host.chars().allMatch(c -> Character.isLetterOrDigit(c) || "-._:[]".indexOf(c) >= 0)) {
            throw new IllegalArgumentException("Invalid host");
        }
        int port = dateSource.getPort();
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("Invalid port");
        }
        String database = dateSource.getDatabase();
        if (database != null && (database.indexOf('?') >= 0 || database.indexOf('/') >= 0 || database.indexOf('#') >= 0)) {
            throw new IllegalArgumentException("Invalid database");
        }
    }

    /**
     * The pool gives up after a failed acquisition and makes no retry attempts, so an unreachable
     * database fails the request immediately instead of being retried.
     */
    private DruidDataSource getDataSource(String url, String username, String password, String className) {
        DruidDataSource druidDataSource = new DruidDataSource();
        druidDataSource.setUrl(url);
        druidDataSource.setUsername(username);
        druidDataSource.setPassword(password);
        druidDataSource.setDriverClassName(className);
        druidDataSource.setBreakAfterAcquireFailure(true);
        druidDataSource.setConnectionErrorRetryAttempts(0);
        return druidDataSource;
    }



    /**
     * Builds the whole zip in memory and returns its bytes. An IOException is logged and yields an
     * empty array, while RuntimeExceptions from rendering propagate to the caller.
     */
    public byte[] generateCode(List<DataTable> tables, String basePackage) {

        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
             ZipOutputStream zip = new ZipOutputStream(outputStream);) {
            // Zip entry names are encoded with the JVM's platform file-name encoding, read from
            // the sun.jnu.encoding system property.
            zip.setEncoding(System.getProperty("sun.jnu.encoding"));
            generateCode(tables, zip, basePackage);
            // finish() writes the zip's central directory, so it must run before the buffer is
            // copied; otherwise the archive would be incomplete.
            zip.finish();
            return outputStream.toByteArray();
        } catch (IOException e) {
            log.error(e.toString());
        }
        return new byte[0];
    }

    /**
     * Maps MySQL data_type values to the simple Java type names handed to templates. A type with
     * no entry, such as blob, gives null as the field's type.
     */
    private static ConcurrentHashMap columnTypeToJavaType = new ConcurrentHashMap<>();

    static {
        columnTypeToJavaType.put("bigint", "Long");
        columnTypeToJavaType.put("int", "Integer");
        columnTypeToJavaType.put("varchar", "String");
        columnTypeToJavaType.put("tinyint", "Integer");
        columnTypeToJavaType.put("datetime", "Date");
        columnTypeToJavaType.put("date", "Date");
        columnTypeToJavaType.put("json", "String");
        columnTypeToJavaType.put("decimal", "BigDecimal");
        columnTypeToJavaType.put("longtext", "String");
        columnTypeToJavaType.put("char", "String");
        columnTypeToJavaType.put("text", "String");
        columnTypeToJavaType.put("tinytext", "String");
        columnTypeToJavaType.put("mediumtext", "String");
        columnTypeToJavaType.put("smallint", "Integer");
        columnTypeToJavaType.put("mediumint", "Integer");
        columnTypeToJavaType.put("float", "Float");
        columnTypeToJavaType.put("double", "Double");
        columnTypeToJavaType.put("timestamp", "Date");
        columnTypeToJavaType.put("time", "Date");
    }

    /**
     * For each table, builds a Velocity model of the class name, primary key and field list, then
     * renders every template into the zip. An empty fields string, or a table without a primary
     * key, aborts the whole export with an exception.
     */
    public void generateCode(List<DataTable> modules, ZipOutputStream zip, String basePackage) {
        for (DataTable module : modules) {

            String className = tableToJava(module.getClassName());

            String pkType = null;
            String pkName = null;
            List<Field> fields;

            if (module.getFields().isEmpty()) {
                throw new RuntimeException("请添加字段后再导出");
            }
            fields = JSONObject.parseArray(module.getFields(), Field.class);

            // Only the first primary-key column is used, so in a composite key the other key
            // columns are treated as ordinary fields. pkType keeps the raw SQL type, for example
            // "bigint", not the Java type.
            for (Field field : fields) {
                if (field.getPrimaryKey()) {
                    pkType = field.getDataType();
                    pkName = columnToJava(field.getColumnName());
                    break;
                }
            }

            Map<String, Object> objectMap = new HashMap<>();

            if (pkType == null) {
                throw new RuntimeException("模块必须包含主键");
            }
            objectMap.put("pkType", pkType);
            objectMap.put("pkName", pkName);
            objectMap.put("className", className);
            // A className of "SysUser" gives a name of "sysUser".
            objectMap.put("name", WordUtils.uncapitalize(className));

            List<Map<String, Object>> fieldList = new LinkedList<>();

            for (Field field : fields) {
                Map<String, Object> f = new HashMap<>();
                f.put("columnName", field.getColumnName());
                f.put("name", columnToJava(field.getColumnName()));
                f.put("getName", "get" + WordUtils.capitalize(field.getColumnName()));
                f.put("title", field.getComment());
                f.put("columnType", field.getDataType());
                f.put("type", columnTypeToJavaType.get(field.getDataType()));
                fieldList.add(f);
            }
            objectMap.put("fields", fieldList);

            objectMap.put("basePackage", basePackage);
            objectMap.put("tableName", module.getName());
            objectMap.put("comment", module.getComment());
            objectMap.put("createTime", new Date());

            code(zip, className, objectMap, basePackage);
        }
    }

    /**
     * Runs once after the bean is built. It configures the process-wide Velocity singleton with a
     * classpath loader, which code() relies on when it calls getTemplate.
     */
    @PostConstruct
    public void initVelocity() {
        Properties p = new Properties();
        p.put("file.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        Velocity.init(p);
    }

    /**
     * Renders each template under templateLocation/springcloud with one shared context and writes
     * each result as its own zip entry. An IOException stops the export with a RuntimeException.
     */
    private void code(ZipOutputStream zip, String className, Map<String, Object> objectMap, String basePackage) {
        String backendFrame = "springcloud";
        // 获取文件的相对路径列表
        VelocityContext context = new VelocityContext(objectMap);
        List<String> templates = getTemplates(backendFrame);
        for (String template : templates
        ) {
            // 渲染模板
            try (StringWriter writer = new StringWriter()) {
                log.info("文件位置:/" + properties.getTemplateLocation() + "/" + backendFrame + "/" + template);
                // getTemplates returns bare file names, so the location and frame folder are
                // prefixed again here for the classpath loader.
                Template tpl = Velocity.getTemplate(properties.getTemplateLocation() + "/" + backendFrame + "/" + template, "UTF-8");
                tpl.merge(context, writer);

                // 添加到 zip
                zip.putNextEntry(new ZipEntry(getFileName(template, className, basePackage, "test")));
                IOUtils.write(writer.toString(), zip, "UTF-8");
                zip.closeEntry();
            } catch (IOException e) {
                throw new RuntimeException("渲染模板失败");
            }
        }
    }

    /**
     * Fills in the configured path pattern for a template, and every template name needs an entry
     * in the file map. For example, basePackage "com.demo", className "SysUser" and pattern
     * "#{packagePath}/entity/#{className}.java" give "com/demo/entity/SysUser.java".
     */
    protected String getFileName(String template, String className, String basePackage, String pageName) {

        String packagePath = basePackage.replace(".", "/");

        String filePath = properties.getFileMap().get(template).replace(
                "#{className}", className)
                .replace("#{packagePath}", packagePath)
                .replace("#{pageName}", pageName);

        return filePath;
    }

    /**
     * Lists the .vm files directly inside the frame folder on the classpath and returns only their
     * file names. If there are none, no table adds any entries to the zip.
     */
    private List<String> getTemplates(String frame) {

        List<String> list = new ArrayList<>();

        try {
            ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
            Resource[] resources = resolver.getResources("classpath:" + properties.getTemplateLocation() + "/" +
                    frame + "/*.vm");
            Arrays.stream(resources).forEach(r -> {
                list.add(r.getFilename());
            });

        } catch (IOException e) {
            log.error(e.toString());
            throw new RuntimeException("读取模板文件出错");
        }

        return list;
    }

    /**
     * With an underscore present, capitalizeFully lowercases each part and capitalizes its first
     * letter: "CREATE_time" becomes "Create_Time", then "CreateTime", then "createTime". Without
     * an underscore, only the first letter is lowercased, so "UserName" gives "userName".
     */
    protected String columnToJava(String columnName) {
        if (columnName.contains("_")) {
            columnName = WordUtils.capitalizeFully(columnName, new char[]{'_'}).replace("_", "");
        }
        columnName = WordUtils.uncapitalize(columnName);
        return columnName;
    }

    /**
     * Splits on underscores like columnToJava but keeps the first letter upper case: "sys_user"
     * becomes "Sys_User", then "SysUser". It also lowercases names that have no underscore, so
     * "SysUser" becomes "Sysuser".
     */
    protected String tableToJava(String tableName) {
        return WordUtils.capitalizeFully(tableName, new char[]{'_'}).replace("_", "");
    }
}
