/*
 * Tests the program against MySQL schemas on the MariaDB server. Connecting creates the general
 * tables, connection failures carry the server's error codes, and an interval query still works
 * where MySQL differs from SQLite. Each connecting test uses its own schema, which TestMySQL drops
 * and creates anew. @Order puts the interval test first, so the statements prepared on the first
 * connection belong to its schema.
 */
package uf.core.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import uf.TestMySQL;
import uf.core.database.entities.Param;
import uf.core.database.entities.Process;
import uf.core.database.entities.Workflow;
import uf.core.util.Tools;
import uf.ui.perspectives.explore.views.ExploreViewsTest;
import uf.ui.perspectives.setup.views.programGraphEditor.ConnectionValidityTest;

/**
 * Some entities prepare their statements once, on the JVM's first connection: the test that uses
 * them connects first.
 */
@TestMethodOrder(OrderAnnotation.class)
class MySQLTest {

	@TempDir
	Path dir;

	@Test
	void theProgramConnectsToAMySQLSchemaAndCreatesItsGeneralTables() throws Exception {
		// No extra options, so this connection has no cluster settings.
		TestMySQL.connect(dir, "uf_test_connect", "");

		assertTrue(Tools.isMySQL());
		// The connection's catalog is the schema named in the options' dbpath.
		assertEquals("uf_test_connect", Database.getConnection().getCatalog());
		for (String table : new String[] { "process", "wf_to_process", "workflow" }) {
			ResultSet tables = Database.getConnection().getMetaData().getTables("uf_test_connect", null, table, null);
			assertTrue(tables.next(), table);
		}
	}

	/** The codes the connect routine and the preferences' database test tell apart. */
	@Test
	void theServerAnswersWrongCredentialsWith1045AndAnUnknownSchemaWith1049() {
		// The schema mysql exists, so only the wrong password makes the server refuse, with 1045.
		SQLException wrongPassword = assertThrows(SQLException.class,
				() -> Database.tryConnection("jdbc:mysql:" + TestMySQL.SERVER + "/mysql?user=" + TestMySQL.USER + "&password=wrong"));
		assertEquals(1045, wrongPassword.getErrorCode());

		// The credentials are right and the schema is absent, so the schema alone causes 1049.
		SQLException unknownSchema = assertThrows(SQLException.class, () -> Database.tryConnection(
				"jdbc:mysql:" + TestMySQL.SERVER + "/uf_test_missing?user=" + TestMySQL.USER + "&password=" + TestMySQL.PASSWORD));
		assertEquals(1049, unknownSchema.getErrorCode());
	}

	/** MySQL, unlike SQLite, has no empty IN list. */
	@Test
	@Order(1)
	void anIntervalOfAContinuousParamWithoutAnAllowedValueHasNoResults() throws Exception {
		TestMySQL.connect(dir, "uf_test_interval", "");
		Process p = ConnectionValidityTest.process("simple");
		Param x = ExploreViewsTest.param(p, "x", Param.PARAM_TYPE_CONTINUOUS, "0.1", "0.5");
		x.initFilter();
		Workflow wf = new Workflow();
		wf.setName("simple");
		wf.setOpened(true);
		wf.save();
		ConnectionValidityTest.place(wf, p, -1, -1);

		// x's values are 0.1 and 0.5, so the interval from 0.2 to 0.3 holds none of them. The
		// query meets an empty set of value ids and must still give zero results rather than fail.
		assertEquals(0, p.getGlobalResults(wf.getId(), new HashMap<>(Map.of(x.getId(), 0.2)), new HashMap<>(Map.of(x.getId(), 0.3))).size());
	}
}
