package com.jalvilia.rapiddeploy.domain.xml.blackout;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * One period of a blackout entry.
 */
public class BlackoutPeriod implements Serializable {
	private static final long serialVersionUID = 1L;

	private final BlackoutEntry entryParent;
	private final Date startDate;
	private final Date endDate;

	public BlackoutPeriod(BlackoutEntry entryParent, Date startDate, Date endDate) {
		this.entryParent = entryParent;
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public BlackoutEntry getEntryParent() {
		return entryParent;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public String getName() {
		return entryParent.getName();
	}

	public String getProjectGroup() {
		return entryParent.getProjectGroup();
	}

	public String getEnvType() {
		return entryParent.getEnvType();
	}

	public boolean isEnabled() {
		return entryParent.isEnabled();
	}

	/**
	 * The name, project group and environment type, those set, joined with " - ".
	 */
	public String getDescription() {
		StringBuilder description = new StringBuilder(getName());
		for (String part : new String[] { getProjectGroup(), getEnvType() }) {
			if (StringUtils.isNotBlank(part)) {
				description.append(" - ").append(part);
			}
		}
		return description.toString();
	}
}
