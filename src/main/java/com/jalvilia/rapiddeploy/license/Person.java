/*
 * Contact details shared by Contact and any other subclass, read from seven child elements of an
 * XML node. Setters are private, so values are fixed once the constructor has run. equals compares
 * all seven fields after Base's comparison, and toString appends them.
 */
package com.jalvilia.rapiddeploy.license;

import org.w3c.dom.Node;

abstract class Person extends Base {

	private static final long serialVersionUID = 5204854140609682936L;

	private String subjectName;
	private String address;
	private String city;
	private String country;
	private String postCode;
	private String email;
	private String phone;

	/**
	 * Missing elements get whatever Base.getNodeText returns for them.
	 */
	Person(Node node) {
		super(node);
		this.setSubjectName(this.getNodeText(node, SUBJECT_NAME));
		this.setAddress(this.getNodeText(node, ADDRESS));
		this.setCity(this.getNodeText(node, CITY));
		this.setCountry(this.getNodeText(node, COUNTRY));
		this.setPostCode(this.getNodeText(node, POST_CODE));
		this.setEmail(this.getNodeText(node, EMAIL));
		this.setPhone(this.getNodeText(node, PHONE));
	}

	public String getAddress() {
		return address;
	}

	private void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	private void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	private void setCountry(String country) {
		this.country = country;
	}

	public String getPostCode() {
		return postCode;
	}

	private void setPostCode(String postCode) {
		this.postCode = postCode;
	}

	public String getEmail() {
		return email;
	}

	private void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	private void setPhone(String phone) {
		this.phone = phone;
	}

	public String getSubjectName() {
		return subjectName;
	}

	private void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}

	/**
	 * If building the string throws, only Base's form is returned.
	 */
	@Override
	public String toString() {
		try {
			return super.toString()
					+ ", subjectName=" 	+ this.getSubjectName()
					+ ", address=" 		+ this.getAddress()
					+ ", city=" 		+ this.getCity()
					+ ", country=" 		+ this.getCountry()
					+ ", postCode=" 	+ this.getPostCode()
					+ ", email=" 		+ this.getEmail()
					+ ", phone=" 		+ this.getPhone();
		} catch (Exception e) {
			return super.toString();
		}
	}

	/**
	 * The instanceof test accepts any Person, so Contact.equals adds the narrower type check. A
	 * null field makes equals throw, and the catch falls back to Base's equality alone.
	 */
	@Override
	public boolean equals(Object obj) {
		try {
			if (!(obj instanceof Person)) {
				return false;
			}
			Person p	= (Person) obj;
			return super.equals(obj)
					&& subjectName.equals(p.subjectName)
					&& address.equals(p.address)
					&& city.equals(p.city)
					&& country.equals(p.country)
					&& postCode.equals(p.postCode)
					&& email.equals(p.email)
					&& phone.equals(p.phone);
		} catch (Exception e) {
			return super.equals(obj);
		}
	}
}
