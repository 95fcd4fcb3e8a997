package com.jalvilia.rapiddeploy.orchestration.tasks.win;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class WinRegistryTest {

	@Test
	public void readsTheValuesOfARegQueryAnswer() {
		String answer = "\r\nHKEY_LOCAL_MACHINE\\SOFTWARE\\Shop\r\n"
				+ "    (Default)    REG_SZ    \r\n"
				+ "    InstallDir    REG_SZ    C:\\Program Files\\Shop\r\n"
				+ "    Port    REG_DWORD    0x1f90\r\n"
				+ "    Empty    REG_SZ\r\n"
				+ "\r\nHKEY_LOCAL_MACHINE\\SOFTWARE\\Shop\\Plugins\r\n";

		Map<String, String> values = WinRegistry.parseValues(answer);

		assertEquals("{(Default)=, InstallDir=C:\\Program Files\\Shop, Port=0x1f90, Empty=}", values.toString());
	}

	@Test
	public void theTaskHandlesNameTheRegistryRoots() {
		assertEquals("HKLM\\SOFTWARE\\Shop", WinRegistry.path(-2147483646, "SOFTWARE\\Shop"));
		assertEquals("HKCU\\Environment", WinRegistry.path(-2147483647, "Environment"));
	}
}
