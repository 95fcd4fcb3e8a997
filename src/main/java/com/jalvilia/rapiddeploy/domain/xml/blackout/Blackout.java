package com.jalvilia.rapiddeploy.domain.xml.blackout;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The blackout file of the server ($MV_HOME/blackout.xml): its blackout entries.
 */
@XmlRootElement(name = "blackout")
@XmlAccessorType(XmlAccessType.FIELD)
public class Blackout {

	@XmlElement(name = "entry")
	private List<BlackoutEntry> entries = new ArrayList<>();

	public List<BlackoutEntry> getEntries() {
		return entries;
	}
}
