package com.jalvilia.rapiddeploy.license;

import com.jalvilia.rapiddeploy.exceptions.LicenseException;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.text.ParseException;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A licence as submitted: its serial, its token (the licence document, a JalviLia element in Base64) and the
 * maker's signature of the token (Base64). The token's licensed module of that serial names its end user
 * and contact by their serials.
 * <p>
 * A licence is valid only when the signature verifies with the maker's public key. That key is not part of
 * this source and none is made here, so no licence verifies: the licence check stays in force.
 */
final class License implements Serializable, Constants {

	private static final long serialVersionUID = 1L;

	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

	/** The maker's licence signing key: not in this source. */
	private static final PublicKey MAKER_KEY = null;

	private final String serial;
	private final String token;
	private final String signature;
	private final LicensedModule licensedModule;
	private final EndUser endUser;
	private final Contact contact;
	private Date submissionDate;

	License(Object... args) throws LicenseException {
		if (args == null || args.length < 3) {
			throw new LicenseException(MC01);
		}
		this.serial = String.valueOf(args[0]).trim();
		this.token = String.valueOf(args[1]).trim();
		this.signature = String.valueOf(args[2]).trim();
		try {
			Element root = parse(Base64.getMimeDecoder().decode(token)).getDocumentElement();
			if (!JALVILIA.equals(root.getNodeName())) {
				throw new LicenseException(MC01);
			}
			Node moduleNode = find(root, LICENSED_MODULES, LICENSED_MODULE, serial);
			this.licensedModule = new LicensedModule(moduleNode);
			this.endUser = new EndUser(find(root, END_USERS, END_USER, licensedModule.getEndUserInfo()));
			this.contact = new Contact(find(root, CONTACTS, CONTACT, licensedModule.getContactInfo()));
		} catch (LicenseException e) {
			throw e;
		} catch (Exception e) {
			throw new LicenseException(MC01);
		}
	}

	private static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	/**
	 * The element of the list element whose Serial is the given one.
	 */
	private static Node find(Element root, String listName, String itemName, String itemSerial) throws LicenseException {
		NodeList lists = root.getElementsByTagName(listName);
		for (int i = 0; i < lists.getLength(); i++) {
			NodeList items = ((Element) lists.item(i)).getElementsByTagName(itemName);
			for (int j = 0; j < items.getLength(); j++) {
				NodeList serials = ((Element) items.item(j)).getElementsByTagName(SERIAL);
				if (serials.getLength() > 0 && serials.item(0).getTextContent().trim().equals(itemSerial)) {
					return items.item(j);
				}
			}
		}
		throw new LicenseException(MC01);
	}

	/**
	 * Whether the maker signed this token; checked again on every licence check, also for licences read
	 * back from the store.
	 */
	boolean isValid() {
		try {
			Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
			verifier.initVerify(MAKER_KEY);
			verifier.update(token.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.getMimeDecoder().decode(signature)) && serial.equals(licensedModule.getSerial());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Called before the licence joins the installed ones; a new licence is dated now.
	 */
	void init(List<License> licenses) throws LicenseException {
		if (submissionDate == null) {
			submissionDate = new Date();
		}
	}

	Date getExpirationDate() throws ParseException {
		return licensedModule.getLicenseExpirationDate();
	}

	Date getTimestampDate() throws ParseException {
		return licensedModule.getTimestampDate();
	}

	Date getSubmissionDate() {
		return submissionDate;
	}

	LicensedModule getLicensedModule() {
		return licensedModule;
	}

	EndUser getEndUser() {
		return endUser;
	}

	Contact getContact() {
		return contact;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof License)) {
			return false;
		}
		License l = (License) obj;
		return Objects.equals(licensedModule, l.licensedModule) && Objects.equals(endUser, l.endUser) && Objects.equals(contact, l.contact);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(serial);
	}
}
