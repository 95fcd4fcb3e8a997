package com.jalvilia.rapiddeploy.domain;

public enum Severity {
	OK, INFO, WARNING, ERROR, FATAL
}
