package com.jalvilia.rapiddeploy.domain.task.xjc;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "notifications")
public class MvNotifications implements Serializable {

	private static final long serialVersionUID = 1178127961539325346L;

	protected List<MvNotificationEmail> email;

	public List<MvNotificationEmail> getEmail() {
		if (email == null) {
			email = new ArrayList<MvNotificationEmail>();
		}
		return email;
	}
}
