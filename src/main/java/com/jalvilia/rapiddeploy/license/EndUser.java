package com.jalvilia.rapiddeploy.license;

import org.w3c.dom.Node;

final class EndUser extends Person {
	private static final long serialVersionUID = 1L;

	private final String companyName;

	EndUser(Node node) {
		super(node);
		this.companyName = this.getNodeText(node, COMPANY_NAME);
	}

	public String getCompanyName() {
		return companyName;
	}

	@Override
	public String toString() {
		return super.toString() + ", companyName=" + this.getCompanyName();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof EndUser)) {
			return false;
		}
		return super.equals(obj) && java.util.Objects.equals(companyName, ((EndUser) obj).companyName);
	}
}
