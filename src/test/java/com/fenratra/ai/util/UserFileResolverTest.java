/*
 * Checks that a user's path text resolves only to files inside that user's home folder. Relative
 * paths, absolute paths, blank text and dot segments that stay inside all resolve under the home.
 * Paths that climb out, name another folder or follow a link out all throw AiException, as do a
 * user with no home and a null user.
 */
package com.fenratra.ai.util;

import com.fenratra.ai.error.AiException;
import com.infoteria.fenratra.security.aac.User;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class UserFileResolverTest {

	@Test
	void pathsStayInsideTheHome(@TempDir Path tmp) throws Exception {
		// The home is made canonical so that the expected files match the resolved paths even when
		// the temp folder sits behind a link.
		File home = Files.createDirectories(tmp.resolve("u")).toFile().getCanonicalFile();
		Files.createDirectories(tmp.resolve("u2"));
		User user = new User("u", home.getPath());

		assertEquals(new File(home, "in/a.csv"), UserFileResolver.resolveUnderHome(user, " in/x/../a.csv "));
		assertEquals(home, UserFileResolver.resolveUnderHome(user, "  "));
		assertEquals(new File(home, "b.xlsx"), UserFileResolver.resolveUnderHome(user, new File(home, "b.xlsx").getPath()));
		assertEquals("in/a.csv", UserFileResolver.toHomeRelative(home, new File(home, "in/a.csv")));

		String[] outside = {"../u2/a.csv", "in/../../a.csv", tmp.resolve("u2/a.csv").toString(), "/etc/passwd"};
		for (String p : outside) {
			assertThrows(AiException.class, () -> UserFileResolver.resolveUnderHome(user, p), p);
		}
		// The link lies inside the home but points at the sibling folder u2, so the path escapes
		// only once links are followed.
		Files.createSymbolicLink(home.toPath().resolve("link"), tmp.resolve("u2"));
		assertThrows(AiException.class, () -> UserFileResolver.resolveUnderHome(user, "link/a.csv"));
		assertThrows(AiException.class, () -> UserFileResolver.resolveUnderHome(new User("v", ""), "a.csv"));
		assertThrows(AiException.class, () -> UserFileResolver.resolveUnderHome(null, "a.csv"));
	}
}
