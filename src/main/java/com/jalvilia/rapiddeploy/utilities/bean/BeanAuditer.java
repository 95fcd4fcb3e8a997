package com.jalvilia.rapiddeploy.utilities.bean;

import org.apache.commons.lang3.builder.RecursiveToStringStyle;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Objects as text, made from their fields by reflection (not from their toString, so it can serve inside
 * toString).
 */
public class BeanAuditer {

	/** The class and fields of the object, one per line. */
	public static String toText(Object object) {
		return object == null ? "null" : ReflectionToStringBuilder.toString(object, ToStringStyle.MULTI_LINE_STYLE);
	}

	/** As toText, with the fields of nested objects written out too. */
	public static String ObjectToString(Object object) {
		return object == null ? "null" : ReflectionToStringBuilder.toString(object, new RecursiveToStringStyle());
	}

	/**
	 * The class name and fields of the object on one line, without its identity, so that objects with
	 * equal content give the same text.
	 */
	public static String toString(Object object) {
		return object == null ? "null" : ReflectionToStringBuilder.toString(object, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
