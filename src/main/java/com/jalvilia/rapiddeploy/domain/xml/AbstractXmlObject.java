/*
 * Base class for XML-bound domain objects that treats an object's XML form as its identity for
 * display and comparison. toString renders the object as XML, equals and hashCode reflect over all
 * fields, toObject parses XML into an instance of the runtime subclass, and similar and identical
 * compare two objects by their serialized XML. Subclasses can name CDATA elements by overriding
 * getCDataElements.
 */
package com.jalvilia.rapiddeploy.domain.xml;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployBusinessException;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;
import com.jalvilia.rapiddeploy.utilities.xml.XMLUtils;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractXmlObject<T> implements Serializable {
	private static final long serialVersionUID = -2741316338290660520L;

	private static final Log log = LogFactory.getLog(AbstractXmlObject.class);

	public String toString() {
		try {
			return ObjectToXMLFileWriter.objectToXml(this, true, getCDataElements());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return super.toString();
		}
	}

	/**
	 * Null means no CDATA elements; the returned string is passed unchanged to
	 * ObjectToXMLFileWriter by toString.
	 */
	protected String getCDataElements() {
		return null;
	}

	/**
	 * Reflects over every field with no exclusions, matching equals; on failure it falls back to
	 * the identity hash.
	 */
	public int hashCode() {
		try {
			return HashCodeBuilder.reflectionHashCode(this, new String[0]);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return super.hashCode();
		}
	}

	/**
	 * If the reflective comparison throws, the result falls through to identity equality.
	 */
	public boolean equals(Object obj) {
		try {
			return EqualsBuilder.reflectionEquals(this, obj, new String[0]);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return super.equals(obj);
	}

	/**
	 * Parses against getClass(), so a subclass instance yields that subclass; the unchecked cast
	 * assumes T is that class. Business exceptions are rethrown as RapidDeployException.
	 */
	public T toObject(String xml) {
		try {
			return (T) XMLFileToObjectReader.xmlToObject(getClass(), xml, true);
		} catch (RapidDeployBusinessException e) {
			throw new RapidDeployException(e.getMessage(), e);
		}
	}

	/**
	 * Null compares false; otherwise both objects are serialized and the two XML strings are
	 * compared by XMLUtils.
	 */
	public boolean similar(T other) {
		if (other == null) {
			return false;
		}
		return XMLUtils.similar(ObjectToXMLFileWriter.objectToXml(this), ObjectToXMLFileWriter.objectToXml(other));
	}

	public boolean identical(T other) {
		if (other == null) {
			return false;
		}
		return XMLUtils.identical(ObjectToXMLFileWriter.objectToXml(this), ObjectToXMLFileWriter.objectToXml(other));
	}

}
