package com.alrilix.pigeon;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import com.alrilix.codemanage.Matching;
import com.alrilix.pigeon.util.HardWareUtils;
import com.alrilix.pigeon.util.Util;

/**
 * Starts a test behind the licence check: it sets the decoded licence in Context as a valid key
 * would (no key and no seed exist), then the workspace, as Context.validateKey does after its
 * check.
 */
public final class TestSession {

	private TestSession() {
	}

	/** The decoded licence of a valid key of the given type ("M" or "S") for the club. */
	public static void licence(String keyType, String clubNumber, String country) throws Exception {
		Calendar due = Calendar.getInstance();
		due.add(Calendar.YEAR, 1);
		Matching m = new Matching("YES", HardWareUtils.getHostId(),
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(due.getTime()), clubNumber, "0000", keyType,
				"data", "secret", "YES", "NO", "V16", "1.6.8", country, "Test Club");
		Field f = Context.class.getDeclaredField("globleConfig");
		f.setAccessible(true);
		f.set(null, m);
	}

	/** Creates and loads the workspace file in dir, as validateKey does for a new workspace. */
	public static void workspace(File dir) throws Exception {
		dir.mkdirs();
		Context.setWorkspace(dir.getAbsolutePath());
		Util.createWorkspaceFile();
		Method load = Context.class.getDeclaredMethod("loadContext", String[].class);
		load.setAccessible(true);
		load.invoke(null, (Object) Util.readWorkspaceFile(new File(dir, ".workspace")));
	}
}
