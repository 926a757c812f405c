/*
 * Runs the install handlers that act on configure through the update manager, then reads back the
 * product root's Derby database or its properties file. The database helper seeds tables before an
 * install and lists them afterwards. Each time, it shuts the database down so that the update
 * manager, which runs as a separate process, can open the same files.
 */
package com.ibm.sysmgmt.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The handlers that act on configure, run in the update manager; jdbc/ProxyDS is the stand-in Derby database. */
class ConfigureHandlersIT {

    private static final String ETPM = "com.ibm.tivoli.tpm.common.feature";
    private static final String DDL = "com/ibm/sysmgmt/install/ddl/";

    @TempDir
    Path dir;

    /** Runs the statements on the product root's database and gives its tables, then shuts the database down. */
    private static Set<String> database(Host host, String... statements) throws SQLException {
        // The database lies under the product root, so each test's Host has its own.
        String url = "jdbc:derby:" + host.file("database/ProxyDS");
        Set<String> tables = new HashSet<>();
        // Connecting as user rcs makes RCS the default schema, so unqualified CREATE TABLE
        // statements land in the schema whose tables are listed below.
        try (Connection connection = DriverManager.getConnection(url + ";create=true;user=rcs"); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
            try (ResultSet rs = connection.getMetaData().getTables(null, "RCS", null, new String[] {"TABLE"})) {
                while (rs.next()) {
                    tables.add(rs.getString("TABLE_NAME"));
                }
            }
        }
        // Shutting down releases the database, which the update manager process needs before it
        // can boot the same files.
        try {
            DriverManager.getConnection(url + ";shutdown=true");
        } catch (SQLException shutdown) {
            // Derby answers a shutdown with an SQLException
        }
        return tables;
    }

    @Test
    void etpmUpdateRunsTheNewerDdlAndMovesTheForeignKey() throws Exception {
        Host host = new Host(dir);
        // FILE_SYSTEM_MOUNT starts with a SERVER_ID foreign key to SERVER; this is the key the
        // update should move.
        database(host, "CREATE TABLE SERVER (SERVER_ID INT PRIMARY KEY)", "CREATE TABLE MANAGED_SYSTEM (MANAGED_SYSTEM_ID INT PRIMARY KEY)",
                "CREATE TABLE FILE_SYSTEM_MOUNT (ID INT, SERVER_ID INT CONSTRAINT FSM_SERVER_FK REFERENCES SERVER(SERVER_ID))");
        host.feature(ETPM, "6.0.0", "ETPMCommonFeatureInstallHandler", Map.of(), Map.of());
        // Version 6.1.0 carries ETPMCommon_5_0.ddl, which is older than the installed 6.0.0, and
        // ETPMCommon_6_1.ddl, whose lines each start with a database name.
        host.feature(ETPM, "6.1.0", "ETPMCommonFeatureInstallHandler", Map.of(), Map.of(DDL + "ETPMCommon_5_0.ddl", "CREATE TABLE OLDER (ID INT);\n",
                DDL + "ETPMCommon_6_1.ddl", "DERBY CREATE TABLE NEWER_D (ID INT);\nORACLE CREATE TABLE NEWER_O (ID INT);\n"));
        host.install(ETPM, "6.0.0");
        host.install(ETPM, "6.1.0");

        // OLDER is absent and NEWER_D alone is present: the older file was not run, and only the
        // DERBY line of the newer one was. This call also shuts the database down before it is
        // opened below.
        assertEquals(Set.of("SERVER", "MANAGED_SYSTEM", "FILE_SYSTEM_MOUNT", "NEWER_D"), database(host));
        String url = "jdbc:derby:" + host.file("database/ProxyDS") + ";user=rcs";
        try (Connection connection = DriverManager.getConnection(url);
                ResultSet fk = connection.getMetaData().getImportedKeys(null, "RCS", "FILE_SYSTEM_MOUNT")) {
            // Exactly one foreign key remains, and SERVER_ID now refers to
            // MANAGED_SYSTEM.MANAGED_SYSTEM_ID instead of SERVER.
            assertTrue(fk.next());
            assertEquals("SERVER_ID", fk.getString("FKCOLUMN_NAME"));
            assertEquals("MANAGED_SYSTEM", fk.getString("PKTABLE_NAME"));
            assertEquals("MANAGED_SYSTEM_ID", fk.getString("PKCOLUMN_NAME"));
            assertFalse(fk.next());
        }
    }

    @Test
    void etpmDdlNamesAndLinesFollowTheirRules() throws Exception {
        Host host = new Host(dir);
        host.feature(ETPM, "6.0.0", "ETPMCommonFeatureInstallHandler", Map.of(), Map.of());
        // The four-part name 6_0_0_1 is expected to run for the 6.0.0 to 6.0.1 update, and its one
        // statement spans three lines around a line that starts with - and must be skipped.
        host.feature(ETPM, "6.0.1", "ETPMCommonFeatureInstallHandler", Map.of(),
                Map.of(DDL + "ETPMCommon_6_0_0_1.ddl", "CREATE TABLE MULTI_LINE (\n- a line that starts with - is no SQL\nID INT);\n"));
        host.install(ETPM, "6.0.0");
        host.install(ETPM, "6.0.1");

        assertEquals(Set.of("MULTI_LINE"), database(host));
    }

    @Test
    void rcsdcmConfigureAddsUiReadSettingsForDb2() throws Exception {
        Host host = new Host(dir);
        // Only the rcs group and an unrelated other group exist before install; there are no
        // ui_read settings yet.
        Host.write(host.file("lwi/conf/overrides/database.properties"), ("rcs.maxActive=20\nrcs.maxIdle=10\nrcs.url=jdbc:db2://db/rcs\n"
                + "rcs.provider=com.ibm.lwi.database.providers.DB2Provider\nrcs.maxOpenPreparedStatements=100\nother.maxOpenPreparedStatements=5\n").getBytes());
        host.feature("f.rcs", "1.0.0", "RCSDCMFeatureInstallHandler", Map.of(), Map.of());
        host.install("f.rcs", "1.0.0");

        Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(host.file("lwi/conf/overrides/database.properties"))) {
            props.load(in);
        }
        // rcs keeps its own values, ui_read gets the fixed 3 plus copies of rcs's URL and
        // provider, and all three groups get the same maxOpenPreparedStatements.
        assertEquals("20", props.getProperty("rcs.maxActive"));
        assertEquals("3", props.getProperty("ui_read.maxActive"));
        assertEquals("3", props.getProperty("ui_read.maxIdle"));
        assertEquals("jdbc:db2://db/rcs", props.getProperty("ui_read.url"));
        assertEquals("com.ibm.lwi.database.providers.DB2Provider", props.getProperty("ui_read.provider"));
        for (String group : new String[] {"rcs", "ui_read", "other"}) {
            assertEquals("1344", props.getProperty(group + ".maxOpenPreparedStatements"), group);
        }
    }

    @Test
    void aFeatureWithTheJpaHandlerInstallsAndIsEnabled() throws Exception {
        Host host = new Host(dir);
        host.feature("f.jpa", "1.0.0", "JPAInstallHandler", Map.of(), Map.of());
        host.install("f.jpa", "1.0.0");

        // The listFeatures output line has two spaces before enabled.
        assertTrue(host.run("-command", "listFeatures").contains("Feature: f.jpa 1.0.0  enabled"));
    }
}
