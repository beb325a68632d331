package com.alrilix.simpleorm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alrilix.DBAUtil.DataBaseAdministrator;
import com.alrilix.pigeon.entity.Member;

/** simpleorm creates an entity's table in embedded Derby on first use, then saves, reads and updates rows. */
class DAOTest {

	@TempDir
	Path workspace;

	@Test
	void createsTableThenInsertsReadsAndUpdates() throws Exception {
		DAOFactory factory = new DAOFactory("data", "secret", workspace.toString());
		// the first query meets no table: it creates T_MEMBER and finds nothing
		assertTrue(factory.<Member>getDAO().findAll(Member.class).isEmpty());

		Member m = new Member();
		m.setId("M-1");
		m.setNumber("000123");
		m.setName("Ann");
		m.setShared(true);
		m.setLongitude(104.06);
		factory.<Member>getDAO().save(Member.class, m);

		List<Member> found = factory.<Member>getDAO().findByProperty(Member.class, "number", "000123");
		assertEquals(1, found.size());
		assertEquals("Ann", found.get(0).getName());
		assertTrue(found.get(0).getShared());
		assertEquals(104.06, found.get(0).getLongitude(), 1e-9);
		assertEquals("", found.get(0).getPhone());

		m.setName("Anna");
		factory.<Member>getDAO().update(m);
		assertEquals("Anna", factory.<Member>getDAO().findByPrimaryKey(Member.class, "M-1").getName());
		assertEquals(1, factory.<Member>getDAO().findAll(Member.class).size());
		// an empty property map selects and counts every row
		assertEquals(1, factory.<Member>getDAO().findByProperties(Member.class, new HashMap<String, Object>()).size());
		assertEquals(1, factory.<Member>getDAO().countByProperties(Member.class, new HashMap<String, Object>()));
	}

	/** Restoring a table from a backup file that does not fit it fails, and the table keeps its rows. */
	@Test
	void failedRestoreKeepsTheRows() throws Exception {
		DAOFactory factory = new DAOFactory("restore", "secret", workspace.toString());
		Member m = new Member();
		m.setId("M-2");
		m.setNumber("000124");
		factory.<Member>getDAO().save(Member.class, m);
		int rows = factory.<Member>getDAO().findAll(Member.class).size();

		File backup = workspace.resolve("T_MEMBER.dat").toFile();
		Files.write(backup.toPath(), "one column only\n".getBytes());
		assertThrows(SQLException.class, () -> new DataBaseAdministrator("restore", "secret").importTable(backup));
		assertEquals(rows, factory.<Member>getDAO().findAll(Member.class).size());
	}
}
