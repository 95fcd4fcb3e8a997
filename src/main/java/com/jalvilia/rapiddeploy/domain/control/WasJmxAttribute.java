package com.jalvilia.rapiddeploy.domain.control;

import java.util.ArrayList;
import java.util.List;

import javax.management.Attribute;

/**
 * The meta information of one attribute of a WebSphere configuration type.
 */
public class WasJmxAttribute {

	private String supportedType;
	private String name;
	private String type;
	private Object defaultValue;
	private Boolean isCollection = Boolean.FALSE;
	private Boolean isObject = Boolean.FALSE;
	private Boolean isRequired = Boolean.FALSE;
	private Boolean isReference = Boolean.FALSE;
	private List<String> subTypes = new ArrayList<String>();
	private List<Attribute> enumInfo = new ArrayList<Attribute>();

	public void setSupportedType(String supportedType) {
		this.supportedType = supportedType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean getIsCollection() {
		return Boolean.TRUE.equals(isCollection);
	}

	public void setIsCollection(Boolean isCollection) {
		this.isCollection = isCollection;
	}

	public void setIsObject(Boolean isObject) {
		this.isObject = isObject;
	}

	public void setIsRequired(Boolean isRequired) {
		this.isRequired = isRequired;
	}

	public void setIsReference(Boolean isReference) {
		this.isReference = isReference;
	}

	public void addSubType(String subType) {
		subTypes.add(subType);
	}

	public void addEnumInfo(Attribute attribute) {
		enumInfo.add(attribute);
	}

	/**
	 * One row of the attribute table that the meta information is logged as.
	 */
	@Override
	public String toString() {
		return String.format("|%1$-35s|%2$-35s|%3$-20s|%4$-20s|%5$-20s|%6$-20s|%7$-20s|%8$-20s|%9$-20s|", name, type, defaultValue,
				isObject, isCollection, isRequired, isReference, subTypes, enumInfo);
	}
}
