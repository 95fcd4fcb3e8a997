package com.jalvilia.rapiddeploy.domain.deploy;

import java.util.Arrays;
import java.util.List;

/**
 * Operating systems of servers; a server's product holds the name of one.
 */
public enum OsType {
	WINDOWS, LINUX, MAC, AIX, SOLARIS, HPUX, UNIX, OTHER;

	public static List<OsType> getAll() {
		return Arrays.asList(values());
	}
}
