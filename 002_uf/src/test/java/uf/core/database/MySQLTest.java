package uf.core.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uf.TestMySQL;
import uf.core.util.Tools;

class MySQLTest {

	@TempDir
	Path dir;

	@Test
	void theProgramConnectsToAMySQLSchemaAndCreatesItsGeneralTables() throws Exception {
		TestMySQL.connect(dir, "uf_test_connect", "");

		assertTrue(Tools.isMySQL());
		assertEquals("uf_test_connect", Database.getConnection().getCatalog());
		for (String table : new String[] { "process", "wf_to_process", "workflow" }) {
			ResultSet tables = Database.getConnection().getMetaData().getTables("uf_test_connect", null, table, null);
			assertTrue(tables.next(), table);
		}
	}

	/** The codes the connect routine and the preferences' database test tell apart. */
	@Test
	void theServerAnswersWrongCredentialsWith1045AndAnUnknownSchemaWith1049() {
		SQLException wrongPassword = assertThrows(SQLException.class,
				() -> Database.tryConnection("jdbc:mysql:" + TestMySQL.SERVER + "/mysql?user=" + TestMySQL.USER + "&password=wrong"));
		assertEquals(1045, wrongPassword.getErrorCode());

		SQLException unknownSchema = assertThrows(SQLException.class, () -> Database.tryConnection(
				"jdbc:mysql:" + TestMySQL.SERVER + "/uf_test_missing?user=" + TestMySQL.USER + "&password=" + TestMySQL.PASSWORD));
		assertEquals(1049, unknownSchema.getErrorCode());
	}
}
