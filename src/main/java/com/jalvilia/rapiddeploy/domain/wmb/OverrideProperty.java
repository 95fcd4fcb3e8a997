package com.jalvilia.rapiddeploy.domain.wmb;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * A BAR file override for one integration node, integration server (execution group) and BAR file (its name without
 * ".bar"). A key holding '*' is a regular expression over the attribute values of the BAR's broker.xml; any other key
 * is a property for the BAR override tool (e.g. "flow#node.property").
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OverrideProperty {

	private String key;
	private String value;
	private String broker;
	private String executionGroup;
	private String barFile;

	public OverrideProperty() {
	}

	public OverrideProperty(String key, String value, String broker, String executionGroup, String barFile) {
		this.key = key;
		this.value = value;
		this.broker = broker;
		this.executionGroup = executionGroup;
		this.barFile = barFile;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	boolean appliesTo(String broker, ExecutionGroup executionGroup, BarFile barFile) {
		String barName = barFile.getFileName().substring(0, barFile.getFileName().lastIndexOf('.'));
		return broker.equals(this.broker) && executionGroup.getName().equals(this.executionGroup) && barName.equals(this.barFile);
	}

	boolean isRegularExpression() {
		return key.contains("*");
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
