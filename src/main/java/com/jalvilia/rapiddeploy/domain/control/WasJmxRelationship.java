package com.jalvilia.rapiddeploy.domain.control;

import java.util.ArrayList;
import java.util.List;

/**
 * The meta information of one relationship of a WebSphere configuration type.
 */
public class WasJmxRelationship {

	private String supportedType;
	private String name;
	private Boolean isCollection = Boolean.FALSE;
	private List<String> types = new ArrayList<String>();

	public void setSupportedType(String supportedType) {
		this.supportedType = supportedType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIsCollection(Boolean isCollection) {
		this.isCollection = isCollection;
	}

	public void addType(String type) {
		types.add(type);
	}

	/**
	 * One row of the relationship table that the meta information is logged as.
	 */
	@Override
	public String toString() {
		return String.format("|%1$-35s|%2$-35s|%3$-20s|%4$-20s|", name, supportedType, types, isCollection);
	}
}
