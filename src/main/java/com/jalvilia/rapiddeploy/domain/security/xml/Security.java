package com.jalvilia.rapiddeploy.domain.security.xml;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;
import com.jalvilia.rapiddeploy.utilities.xml.ObjectToXMLFileWriter;
import com.jalvilia.rapiddeploy.utilities.xml.XMLFileToObjectReader;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The security document: roles, environment types and project groups, kept in one XML file under
 * the MV home.
 */
@XmlRootElement(name = "security")
@XmlAccessorType(XmlAccessType.FIELD)
public class Security implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String SECURITY_FILE = "security.xml";

	@XmlElement(name = "role")
	private List<Role> roles = new ArrayList<>();
	@XmlElement(name = "envType")
	private List<EnvType> envTypes = new ArrayList<>();
	@XmlElement(name = "projectGroup")
	private List<ProjectGroup> projectGroups = new ArrayList<>();

	public static String getSecurityFilePath() {
		return OsUtils.getMvHome() + OsUtils.getFileSep() + SECURITY_FILE;
	}

	/**
	 * Reads the security file on every call, so the result always reflects the last write. While
	 * no file exists yet the document is empty; its first write creates the file.
	 */
	public static Security getCurrentInstance() {
		File file = new File(getSecurityFilePath());
		if (!file.exists()) {
			return new Security();
		}
		try {
			return XMLFileToObjectReader.xmlToObject(Security.class, file);
		} catch (Exception e) {
			throw new RapidDeployException("Cannot read the security file [" + file.getAbsolutePath() + "]: " + e.getMessage(), e);
		}
	}

	public void writeFile() {
		File file = new File(getSecurityFilePath());
		try {
			ObjectToXMLFileWriter.objectToXml(this, file);
		} catch (Exception e) {
			throw new RapidDeployException("Cannot write the security file [" + file.getAbsolutePath() + "]: " + e.getMessage(), e);
		}
	}

	public List<Role> getRoles() {
		return roles;
	}

	public List<EnvType> getEnvTypes() {
		return envTypes;
	}

	public List<ProjectGroup> getProjectGroups() {
		return projectGroups;
	}
}
