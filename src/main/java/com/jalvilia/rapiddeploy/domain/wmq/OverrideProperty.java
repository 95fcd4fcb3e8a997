package com.jalvilia.rapiddeploy.domain.wmq;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * A token of an MQSC file and its replacement. It applies to one queue manager (local) or, when queueManager is
 * "*", to all of them (global); to one folder and one file (their names, or "*" for all); and to one scope
 * (local, project or global).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OverrideProperty {

	private String queueManager;
	private String folder;
	private String file;
	private String scope;
	private String key;
	private String value;

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	boolean appliesTo(String queueManager, String folder, String file, String scope) {
		return queueManager.equals(this.queueManager) && folder.equals(this.folder) && file.equals(this.file)
				&& scope.equalsIgnoreCase(this.scope);
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
