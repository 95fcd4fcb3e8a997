package com.jalvilia.rapiddeploy.domain.task.xjc;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "entryType")
@XmlEnum
public enum MvEntryType {
	UNKNOWN,
	VARIABLE,
	PROPERTY,
	XPATH
}
