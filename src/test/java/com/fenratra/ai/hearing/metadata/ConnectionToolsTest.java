/*
 * Sets up a temporary system home for the connection, RDB and kintone tools. It holds a
 * connections.json with four system connections, including one restricted to admin and one marked
 * internal, plus a user-level connection for admin. An in-memory H2 database backs the RDB
 * connections and a copied apps file backs kintone. The fenratra.home system property points at
 * this home for the whole class and is restored afterwards. Each call builds a HearingContext for
 * the named user, so listing and authorization differ between admin and guest. Kintone field
 * metadata is also fed into a KintoneMetadataIndex to check field resolution in FlowXfpBuilder.
 */
package com.fenratra.ai.hearing.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenratra.ai.hearing.HearingContext;
import com.fenratra.ai.hearing.flow.xfp.FlowIr;
import com.fenratra.ai.hearing.flow.xfp.FlowXfpBuilder;
import com.fenratra.ai.hearing.flow.xfp.KintoneMetadataIndex;
import com.fenratra.ai.hearing.flow.xfp.PlatioMetadataIndex;
import com.fenratra.ai.session.SessionAttributes;
import com.fenratra.ai.tool.ToolRegistry;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.infoteria.fenratra.security.aac.User;
import com.infoteria.fenratra.util.json.JsonUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The connection tools as HearingService registers them, over connection definitions in a host home. */
class ConnectionToolsTest {
	/**
	 * The system home for every test, holding conf/connections.json and the per-user directories.
	 */
	@TempDir
	static Path home;
	/**
	 * Holds the previous fenratra.home value, or null, so tearDown can put it back.
	 */
	static String savedHome;
	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive in the JVM, so the tools' own
	 * connections to jdbc:h2:mem:tools see these tables.
	 */
	static Connection h2;
	static final ToolRegistry<HearingContext> TOOLS = new ToolRegistry<HearingContext>()
			.register(new ConnectionMetadataTool()).register(new RdbMetadataTool()).register(new KintoneMetadataTool());

	@BeforeAll
	static void setUp() throws Exception {
		h2 = DriverManager.getConnection("jdbc:h2:mem:tools;DB_CLOSE_DELAY=-1", "sa", "");
		// customers has a single-column primary key and order_lines a two-column one, so
		// getRdbColumns can be checked for composite keys.
		h2.createStatement().execute("CREATE TABLE customers (code VARCHAR(10) PRIMARY KEY, name VARCHAR(50));"
				+ "CREATE TABLE order_lines (order_no INT, line_no INT, price NUMERIC(10,2), ordered_at TIMESTAMP,"
				+ " PRIMARY KEY (order_no, line_no))");
		String h2Props = "\"url\":\"jdbc:h2:mem:tools\",\"user\":\"sa\",\"password\":\"\",\"driver\":\"org.h2.Driver\"";
		Files.createDirectories(home.resolve("conf"));
		// db has no users list and declares databaseType H2. admin_db and kintone list only admin.
		// internal_db is marked internal and does not appear in the listing test. kintone reads
		// its apps from an appsFile.
		Files.writeString(home.resolve("conf/connections.json"), "["
				+ "{\"type\":\"RDBConnection\",\"name\":\"db\",\"properties\":{" + h2Props + ",\"databaseType\":\"H2\"}},"
				+ "{\"type\":\"RDBConnection\",\"name\":\"admin_db\",\"users\":[\"admin\"],\"properties\":{" + h2Props + "}},"
				+ "{\"type\":\"RDBConnection\",\"name\":\"internal_db\",\"properties\":{" + h2Props + ",\"internal\":\"true\"}},"
				+ "{\"type\":\"KintoneConnection\",\"name\":\"kintone\",\"users\":[\"admin\"],"
				+ "\"properties\":{\"appsFile\":\"kintone/apps.json\"}}]");
		Files.createDirectories(home.resolve("users/admin"));
		// A connection in the admin user's own file, listed with ownerType user.
		Files.writeString(home.resolve("users/admin/connections.json"),
				"[{\"type\":\"KintoneConnection\",\"name\":\"my_kintone\",\"properties\":{}}]");
		Files.createDirectories(home.resolve("data/kintone"));
		// The stub apps file is copied to data/kintone/apps.json under this home, matching the
		// appsFile path in the kintone connection. The stubs path is relative to the working
		// directory.
		Files.copy(Path.of("stubs/home/data/kintone/apps.json"), home.resolve("data/kintone/apps.json"));
		// setProperty returns the previous value, which tearDown restores.
		savedHome = System.setProperty("fenratra.home", home.toString());
	}

	@AfterAll
	static void tearDown() throws Exception {
		// Clearing the property when there was none keeps this class's home from leaking into
		// later tests.
		if (savedHome != null) System.setProperty("fenratra.home", savedHome);
		else System.clearProperty("fenratra.home");
		h2.close();
	}

	static String call(String user, String tool, String args) {
		// The user's home is users/<user> under the system home. No guest directory exists, so
		// guest has no user-level connections.
		HearingContext ctx = new HearingContext(new User(user, home.resolve("users/" + user).toString()),
				List.of(), List.of(), "s1", new SessionAttributes());
		return TOOLS.invoke(tool, JsonParser.parseString(args).getAsJsonObject(), ctx).entryContent();
	}

	@Test
	void rdbToolsListConnectionsTablesAndColumnsWithKeys() {
		// admin sees its allowed system connections and its own, in name order, without
		// internal_db. The rdb block shows databaseType only where the definition sets it.
		assertEquals("[{\"name\":\"admin_db\",\"type\":\"RDBConnection\",\"ownerType\":\"system\",\"rdb\":{\"jdbcDriver\":\"org.h2.Driver\"}},"
				+ "{\"name\":\"db\",\"type\":\"RDBConnection\",\"ownerType\":\"system\",\"rdb\":{\"databaseType\":\"H2\",\"jdbcDriver\":\"org.h2.Driver\"}},"
				+ "{\"name\":\"kintone\",\"type\":\"KintoneConnection\",\"ownerType\":\"system\"},"
				+ "{\"name\":\"my_kintone\",\"type\":\"KintoneConnection\",\"ownerType\":\"user\"}]",
				call("admin", "listConnections", "{}"));
		// guest has no connections of its own: the system ones it may use
		assertEquals("[{\"name\":\"db\",\"type\":\"RDBConnection\",\"ownerType\":\"system\",\"rdb\":{\"databaseType\":\"H2\",\"jdbcDriver\":\"org.h2.Driver\"}}]",
				call("guest", "listConnections", "{\"type\":\"RDBConnection\"}"));
		// H2 stores unquoted identifiers in upper case, so table and column names come back that
		// way.
		assertEquals("[{\"tableName\":\"CUSTOMERS\"},{\"tableName\":\"ORDER_LINES\"}]",
				call("admin", "listRdbTables", "{\"connectionName\":\"db\",\"ownerType\":\"system\"}"));
		// Both parts of the composite key are marked primaryKey. INTEGER, NUMERIC and TIMESTAMP
		// map to Integer, Decimal and DateTime. This call gives no ownerType and still finds the
		// system connection.
		assertEquals("[{\"name\":\"ORDER_NO\",\"sqlType\":\"INTEGER\",\"warpType\":\"Integer\",\"primaryKey\":true,\"typeName\":\"INTEGER\"},"
				+ "{\"name\":\"LINE_NO\",\"sqlType\":\"INTEGER\",\"warpType\":\"Integer\",\"primaryKey\":true,\"typeName\":\"INTEGER\"},"
				+ "{\"name\":\"PRICE\",\"sqlType\":\"NUMERIC\",\"warpType\":\"Decimal\",\"primaryKey\":false,\"typeName\":\"NUMERIC\"},"
				+ "{\"name\":\"ORDERED_AT\",\"sqlType\":\"TIMESTAMP\",\"warpType\":\"DateTime\",\"primaryKey\":false,\"typeName\":\"TIMESTAMP\"}]",
				call("admin", "getRdbColumns", "{\"connectionName\":\"db\",\"tableName\":\"ORDER_LINES\"}"));
	}

	@Test
	void kintoneToolsListAppsAndFieldsPerMode() {
		// The app list comes from the copied stub file, not from a live kintone service.
		assertEquals("[{\"id\":\"1\",\"name\":\"顧客管理\"},{\"id\":\"2\",\"name\":\"受注管理\"}]",
				call("admin", "listKintoneApps", "{\"connectionName\":\"kintone\",\"ownerType\":\"system\"}"));
		JsonObject fields = JsonParser.parseString(call("admin", "getKintoneFields",
				"{\"connectionName\":\"kintone\",\"appId\":\"2\"}")).getAsJsonObject();
		// The first read field is the record id, typed Integer.
		assertEquals("{\"name\":\"$id\",\"kintoneType\":\"__ID__\",\"warpType\":\"Integer\"}",
				fields.getAsJsonArray("readFields").get(0).toString());
		assertTrue(fields.toString().contains("{\"name\":\"受注日\",\"kintoneType\":\"DATE\",\"warpType\":\"DateTime\"}"));
		assertEquals(fields.getAsJsonArray("readFields").size() - 1, fields.getAsJsonArray("writeFields").size()); // no CALC
		// Naming a subtable restricts both lists to its fields. The CALC field 小計 appears only
		// among the read fields.
		assertEquals("{\"readFields\":[{\"name\":\"商品名\",\"kintoneType\":\"SINGLE_LINE_TEXT\",\"warpType\":\"String\"},"
				+ "{\"name\":\"数量\",\"kintoneType\":\"NUMBER\",\"warpType\":\"Decimal\"},"
				+ "{\"name\":\"単価\",\"kintoneType\":\"NUMBER\",\"warpType\":\"Decimal\"},"
				+ "{\"name\":\"小計\",\"kintoneType\":\"CALC\",\"warpType\":\"String\"}],"
				+ "\"writeFields\":[{\"name\":\"商品名\",\"kintoneType\":\"SINGLE_LINE_TEXT\",\"warpType\":\"String\"},"
				+ "{\"name\":\"数量\",\"kintoneType\":\"NUMBER\",\"warpType\":\"Decimal\"},"
				+ "{\"name\":\"単価\",\"kintoneType\":\"NUMBER\",\"warpType\":\"Decimal\"}]}",
				call("admin", "getKintoneFields", "{\"connectionName\":\"kintone\",\"appId\":\"2\",\"subtableName\":\"明細\"}"));
	}

	@Test
	void unknownOrForbiddenConnectionsAreErrors() {
		assertEquals("{\"error\":\"Connection not found: nope\"}",
				call("admin", "listRdbTables", "{\"connectionName\":\"nope\"}"));
		assertEquals("{\"error\":\"Connection not found: nope\"}",
				call("admin", "listKintoneApps", "{\"connectionName\":\"nope\"}"));
		// guest is not in admin_db's users list, so the connection is found but refused.
		assertEquals("{\"error\":\"Not authorized to use connection: admin_db\"}",
				call("guest", "listRdbTables", "{\"connectionName\":\"admin_db\",\"ownerType\":\"system\"}"));
		assertEquals("{\"error\":\"Not authorized to use connection: kintone\"}",
				call("guest", "getKintoneFields", "{\"connectionName\":\"kintone\",\"ownerType\":\"system\",\"appId\":\"1\"}"));
		// Without ownerType the lookup for guest fails earlier, when acquiring the connection
		// manager; only the message prefix is fixed.
		assertTrue(call("guest", "listKintoneApps", "{\"connectionName\":\"kintone\"}")
				.startsWith("{\"error\":\"Failed to acquire connection manager: "));
		// App 9 is not in the stub file, so the field lookup fails with a generic message.
		assertEquals("{\"error\":\"Failed to retrieve kintone metadata\"}",
				call("admin", "getKintoneFields", "{\"connectionName\":\"kintone\",\"appId\":\"9\"}"));
	}

	@Test
	void kintoneFlowWithUnresolvedFieldsIsAValidationError() {
		// Only app 1 of connection kintone is indexed, with no subtable, using the JSON the
		// getKintoneFields tool returned.
		KintoneMetadataIndex index = new KintoneMetadataIndex();
		index.addFields("kintone", "1", null, JsonParser.parseString(
				call("admin", "getKintoneFields", "{\"connectionName\":\"kintone\",\"appId\":\"1\"}")));
		FlowXfpBuilder builder = new FlowXfpBuilder(Set.of(), Set.of());
		// The first %s is the AppId and the second is the name of the second input field.
		String put = "{\"components\":[{\"name\":\"put\",\"type\":\"KintoneRecord(Put)\",\"properties\":["
				+ "{\"name\":\"Connection\",\"value\":\"kintone\"},{\"name\":\"AppId\",\"value\":\"%s\"}],"
				+ "\"input\":{\"format\":\"Record\",\"fields\":[{\"name\":\"会社名\"},{\"name\":\"%s\"}]}}]}";
		// 登録日 is found in app 1's write fields and its type comes from metadata, so DateTime
		// appears in the XML.
		FlowXfpBuilder.BuildResult ok = builder.build(
				JsonUtil.fromJson(put.formatted("1", "登録日"), FlowIr.class), new PlatioMetadataIndex(), index, "ja");
		assertTrue(ok.flowXml().contains("DateTime"), ok.errors().toString());
		// A name missing from app 1's write fields gives a single error naming the field.
		assertEquals(List.of("component 'put': field '備考' not found in kintone write metadata"), builder.build(
				JsonUtil.fromJson(put.formatted("1", "備考"), FlowIr.class), new PlatioMetadataIndex(), index, "ja").errors());
		// App 2 was never indexed, so the builder asks for getKintoneFields to be called instead
		// of checking individual fields.
		assertEquals(List.of("component 'put': fields for appId '2' could not be resolved from kintone metadata"
				+ " (call getKintoneFields during hearing)"), builder.build(
				JsonUtil.fromJson(put.formatted("2", "登録日"), FlowIr.class), new PlatioMetadataIndex(), index, "ja").errors());
	}
}
