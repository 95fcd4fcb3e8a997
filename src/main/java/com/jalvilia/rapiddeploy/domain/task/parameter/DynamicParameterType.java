package com.jalvilia.rapiddeploy.domain.task.parameter;

import com.jalvilia.rapiddeploy.domain.task.Parameter;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;

import java.util.Collection;
import java.util.List;

/**
 * A task parameter whose value the editor works out with the help of parameters of its own (the
 * type parameters).
 */
public interface DynamicParameterType {

	void init(Parameter parameter, MvTask task, Collection<DictionaryEntry> dictionaryEntries);

	List<MvParam> getMvParams();

	/** The registry description of one of the type parameters. */
	Parameter getParameter(MvParam mvParam);

	/** Works the parameter value out again from the type parameters. */
	void updateParameters();

	/** Whether the user edits the type parameters. */
	boolean isConfigurable();
}
