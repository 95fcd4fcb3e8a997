package com.jalvilia.rapiddeploy.domain.xml.dictionary;

/**
 * The kind of value a dictionary entry holds.
 */
public enum EntryType {
	STRING, INTEGER, LONG, DOUBLE, PASSWORD
}
