package com.jalvilia.rapiddeploy.domain.task;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "parameters")
public class Parameters implements Serializable {

	private static final long serialVersionUID = 6683364426233412512L;

	protected List<Parameter> parameter;

	public List<Parameter> getParameter() {
		if (parameter == null) {
			parameter = new ArrayList<Parameter>();
		}
		return parameter;
	}
}
