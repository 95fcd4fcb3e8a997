package com.jalvilia.rapiddeploy.service.plugin.template;

import com.jalvilia.rapiddeploy.domain.task.xjc.MvBatchDefinition;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.exceptions.XMLToObjectException;

import jakarta.xml.bind.DataBindingException;
import jakarta.xml.bind.JAXB;

import java.io.StringReader;
import java.io.StringWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Edits the orchestration XML a template produces.
 */
public class TemplateOrchestrationManager {

	/**
	 * Sets the parameter of the given name of every task of the given name (or class simple name).
	 */
	public String updateOrchestrationWithNewResourceValue(String orchestrationXml, String taskName, String resourceName, String value)
			throws XMLToObjectException {
		MvBatchDefinition orchestration = readOrchestration(orchestrationXml);
		for (MvTask task : orchestration.getMvTasks().getTask()) {
			if (taskName.equals(task.getName()) || taskName.equals(StringUtils.substringAfterLast(task.getClazz(), "."))) {
				for (MvParam param : task.getParameter()) {
					if (resourceName.equals(param.getName())) {
						param.setValue(value);
					}
				}
			}
		}
		return writeOrchestration(orchestration);
	}

	static MvBatchDefinition readOrchestration(String orchestrationXml) throws XMLToObjectException {
		try {
			return JAXB.unmarshal(new StringReader(orchestrationXml), MvBatchDefinition.class);
		} catch (DataBindingException e) {
			throw new XMLToObjectException("The orchestration is not valid XML: " + e.getMessage());
		}
	}

	static String writeOrchestration(MvBatchDefinition orchestration) {
		StringWriter xml = new StringWriter();
		JAXB.marshal(orchestration, xml);
		return xml.toString();
	}
}
