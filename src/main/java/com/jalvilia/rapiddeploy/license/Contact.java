/*
 * A Person built from an XML node whose equality first requires the other object to be a Contact
 * and then defers to Person's field-by-field comparison.
 */
package com.jalvilia.rapiddeploy.license;

import org.w3c.dom.Node;

final class Contact extends Person {
	private static final long serialVersionUID = -2436565141478431557L;

	Contact(Node node) {
		super(node);
	}

	@Override
	public boolean equals(Object obj) {
		try {
			if (!(obj instanceof Contact)) {
				return false;
			}
			return super.equals(obj);
		} catch (Exception e) {
			return super.equals(obj);
		}
	}

}
