package com.jalvilia.rapiddeploy.domain.task.parameter;

import com.jalvilia.rapiddeploy.domain.task.Parameter;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the parameter types. The type parameters come from the registry parameter's allowed
 * values, written name=value and comma separated; for the selection types a value names the task
 * parameter to read, e.g. regionParameterName=region.
 */
public abstract class AbstractParameterType implements DynamicParameterType, Serializable {

	private static final long serialVersionUID = -2755924102312693618L;

	private Parameter parameter;

	private MvTask task;

	private Collection<DictionaryEntry> dictionaryEntries;

	private final List<MvParam> mvParams = new ArrayList<MvParam>();

	@Override
	public void init(Parameter parameter, MvTask task, Collection<DictionaryEntry> dictionaryEntries) {
		this.parameter = parameter;
		this.task = task;
		this.dictionaryEntries = dictionaryEntries;
		if (mvParams.isEmpty() && StringUtils.isNotBlank(parameter.getAllowedValues())) {
			for (String pair : parameter.getAllowedValues().split(",")) {
				MvParam mvParam = new MvParam();
				mvParam.setName(StringUtils.substringBefore(pair, "=").trim());
				mvParam.setValue(StringUtils.substringAfter(pair, "=").trim());
				mvParam.setTypeParam(true);
				mvParam.setParameterType(this);
				mvParams.add(mvParam);
			}
		}
	}

	@Override
	public List<MvParam> getMvParams() {
		return mvParams;
	}

	@Override
	public Parameter getParameter(MvParam mvParam) {
		Parameter typeParameter = new Parameter();
		typeParameter.setName(mvParam.getName());
		typeParameter.setType(String.class.getName());
		return typeParameter;
	}

	/** The value of this parameter in the task. */
	public String getParameterValue() {
		MvParam mvParam = findParam(task.getParameter(), parameter.getName());
		return mvParam == null ? null : mvParam.getValue();
	}

	public void setParameterValue(String value) {
		MvParam mvParam = findParam(task.getParameter(), parameter.getName());
		if (mvParam == null) {
			mvParam = new MvParam();
			mvParam.setName(parameter.getName());
			task.getParameter().add(mvParam);
		}
		mvParam.setValue(value);
	}

	public String getTypeParameterValue(String name) {
		MvParam mvParam = findParam(mvParams, name);
		return mvParam == null ? null : mvParam.getValue();
	}

	/**
	 * The value of the task parameter that the named type parameter points at; a value that is a
	 * dictionary key gives the entry's value.
	 */
	public String getTaskParameterValue(String name) {
		MvParam mvParam = findParam(task.getParameter(), getTypeParameterValue(name));
		String value = mvParam == null ? null : mvParam.getValue();
		if (value != null && dictionaryEntries != null) {
			for (DictionaryEntry entry : dictionaryEntries) {
				if (value.equals(entry.getKey())) {
					return entry.getValue();
				}
			}
		}
		return value;
	}

	private static MvParam findParam(Collection<MvParam> params, String name) {
		for (MvParam mvParam : params) {
			if (mvParam.getName().equals(name)) {
				return mvParam;
			}
		}
		return null;
	}
}
