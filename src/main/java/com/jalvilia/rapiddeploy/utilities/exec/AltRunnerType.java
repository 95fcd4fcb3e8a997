package com.jalvilia.rapiddeploy.utilities.exec;

/**
 * The program that runs the remote command as another user; its name in lower case is the command
 * (e.g. SUDO: "sudo"). NONE runs the command directly.
 */
public enum AltRunnerType {
	NONE, SUDO, PBRUN, DZDO
}
