/*
 * Runs the generator end to end against a real MySQL server. It creates two throwaway schemas,
 * sends connection JSON to GET / through MockMvc, unzips the response into a map from sorted path
 * to text, and checks the paths and contents. The server settings come from test.db.* properties,
 * which fall back to local defaults. After every test it requires that no Druid pool is left open,
 * so each request must close its pool even when it fails.
 */
package com.example.generator.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.alibaba.druid.stat.DruidDataSourceStatManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * 通过 GET / 对测试自建的库生成代码并读取返回的 zip
 */
@SpringBootTest
@AutoConfigureMockMvc
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GeneratorControllerTest {

    /**
     * Output folders under basePackage com.acme.shop; each expected path is one of these plus a
     * class file name.
     */
    private static final String ENTITY = "src/main/java/com/acme/shop/entity/";
    private static final String CONTROLLER = "src/main/java/com/acme/shop/controller/";

    @Autowired
    private MockMvc mvc;

    @Value("${test.db.host:127.0.0.1}")
    private String host;

    @Value("${test.db.port:3306}")
    private int port;

    @Value("${test.db.user:root}")
    private String user;

    @Value("${test.db.password:}")
    private String password;

    /**
     * Runs once before all tests, which PER_CLASS lets it do as a non-static method. It drops any
     * schema that is already there, so the tables start empty.
     */
    @BeforeAll
    void createSchemas() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/", user, password);
             Statement st = conn.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS generator_test");
            st.execute("CREATE DATABASE generator_test");
            // t_user has one column for each type mapping the tests check, plus table and column
            // comments; t_cart_item has an INT key for the Integer id case.
            st.execute("CREATE TABLE generator_test.t_user (id BIGINT PRIMARY KEY, user_name VARCHAR(50) COMMENT '用户名', "
                    + "balance DECIMAL(10,2), created DATETIME, bio TEXT, score DOUBLE, age SMALLINT, updated TIMESTAMP) COMMENT='用户'");
            st.execute("CREATE TABLE generator_test.t_cart_item (order_id INT PRIMARY KEY, amount DECIMAL(10,2))");
            // A schema whose only table has no primary key, which the generator is expected to
            // refuse.
            st.execute("DROP DATABASE IF EXISTS generator_test_nopk");
            st.execute("CREATE DATABASE generator_test_nopk");
            st.execute("CREATE TABLE generator_test_nopk.log (message VARCHAR(50))");
        }
    }

    @AfterEach
    void closesEveryConnectionPool() {
        // Druid keeps a registry of live pools; an empty registry shows the pool was closed on
        // success and on error alike.
        assertTrue(DruidDataSourceStatManager.getDruidDataSourceInstances().isEmpty());
    }

    /**
     * Builds the JSON by concatenation with no escaping. extra must begin with a comma, as in
     * ,"tables":[...]. An unset password is sent as an empty string.
     */
    private String body(String database, String extra) {
        return "{\"host\":\"" + host + "\",\"port\":" + port + ",\"database\":\"" + database + "\",\"user\":\"" + user
                + "\",\"password\":\"" + password + "\",\"basePackage\":\"com.acme.shop\"" + extra + "}";
    }

    private Map<String, String> generate(String json) throws Exception {
        // perform rethrows an exception that the controller leaves unhandled, wrapped so that the
        // controller's own message is on the cause; assertRefused relies on that.
        byte[] zip = mvc.perform(get("/").contentType(MediaType.APPLICATION_JSON).content(json))
                .andReturn().getResponse().getContentAsByteArray();
        // TreeMap sorts the entries by path, which fixes the keySet string in
        // generatesOnlyTheListedTables: the controller comes before the entity.
        Map<String, String> files = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                files.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return files;
    }

    @Test
    void generatesEveryTableOfTheSchema() throws Exception {
        Map<String, String> files = generate(body("generator_test", ""));

        // Two tables times two templates gives four files.
        assertEquals(4, files.size(), files.keySet().toString());
        String entity = files.get(ENTITY + "TUser.java");
        assertTrue(entity.contains("package com.acme.shop.entity;"), entity);
        assertTrue(entity.contains("用户"), entity);
        assertTrue(entity.contains("private Long id;"), entity);
        assertTrue(entity.contains("private String userName;"), entity);
        assertTrue(entity.contains("private BigDecimal balance;"), entity);
        assertTrue(entity.contains("private Date created;"), entity);
        assertTrue(entity.contains("private String bio;"), entity);
        assertTrue(entity.contains("private Double score;"), entity);
        assertTrue(entity.contains("private Integer age;"), entity);
        assertTrue(entity.contains("private Date updated;"), entity);
        // The BIGINT id key types the controller's map, so primary-key detection reaches the
        // controller template.
        assertTrue(files.get(CONTROLLER + "TUserController.java").contains("Map<Long, TUser>"));
        assertTrue(files.get(ENTITY + "TCartItem.java").contains("private Integer orderId;"));
        assertTrue(files.containsKey(CONTROLLER + "TCartItemController.java"));
    }

    @Test
    void generatesOnlyTheListedTables() throws Exception {
        Map<String, String> files = generate(body("generator_test", ",\"tables\":[\"t_cart_item\"]"));

        assertEquals("[" + CONTROLLER + "TCartItemController.java, " + ENTITY + "TCartItem.java]", files.keySet().toString());
    }

    @Test
    void stripsTheTablePrefixFromClassNames() throws Exception {
        Map<String, String> files = generate(body("generator_test", ",\"filterPrefix\":\"t_\""));

        assertTrue(files.get(ENTITY + "User.java").contains("public class User {"));
        assertTrue(files.get(CONTROLLER + "UserController.java").contains("public class UserController {"));
        assertTrue(files.containsKey(ENTITY + "CartItem.java"), files.keySet().toString());
    }

    @Test
    void answersAnErrorInsteadOfAZip() {
        assertRefused(body("generator_test", "").replace(host, "db;host"), "Invalid host");
        assertRefused(body("generator_test", "").replace(":" + port, ":70000"), "Invalid port");
        assertRefused(body("generator_test?x", ""), "Invalid database");
        assertRefused(body("generator_test_nopk", ""), null);
        assertRefused(body("generator_test", "").replace(":" + port, ":1"), null);
    }

    private void assertRefused(String json, String reason) {
        Exception e = assertThrows(Exception.class, () -> generate(json));
        // A null reason only requires that some exception is thrown, for failures whose message
        // the test does not fix.
        if (reason != null) {
            assertEquals(reason, e.getCause().getMessage());
        }
    }
}
