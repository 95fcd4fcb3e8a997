package com.jalvilia.rapiddeploy.license;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A node of a licence document (licensed module, end user, contact) with the fields that every node carries.
 */
abstract class Base implements Serializable, Constants {

	private static final long serialVersionUID = 1L;

	protected final SimpleDateFormat fmt = new SimpleDateFormat(TIMESTAMP_FMT);

	private final String serial;
	private final String source;
	private final String timestamp;
	private final String version;

	Base(Node node) {
		this.serial = this.getNodeText(node, SERIAL);
		this.source = this.getNodeText(node, SOURCE);
		this.timestamp = this.getNodeText(node, TIMESTAMP);
		this.version = this.getNodeText(node, VERSION);
	}

	/**
	 * The trimmed text of the node's first child element of that name, or null when it has none.
	 */
	protected String getNodeText(Node node, String name) {
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
				return child.getTextContent().trim();
			}
		}
		return null;
	}

	public String getSerial() {
		return serial;
	}

	public String getSource() {
		return source;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public Date getTimestampDate() throws ParseException {
		return fmt.parse(this.getTimestamp());
	}

	public String getVersion() {
		return version;
	}

	@Override
	public String toString() {
		return "serial=" + serial + ", source=" + source + ", timestamp=" + timestamp + ", version=" + version;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Base)) {
			return false;
		}
		Base b = (Base) obj;
		return Objects.equals(serial, b.serial) && Objects.equals(source, b.source) && Objects.equals(timestamp, b.timestamp)
				&& Objects.equals(version, b.version);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(serial);
	}
}
