package com.jalvilia.rapiddeploy.domain.plugin;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractStepAction;

import java.util.List;

/**
 * A kind of step of a job plan pipeline, shown and edited through plugin data.
 */
public interface IPluginPipelineStep extends IPluginFunction {

	String getShortName();

	String getShortInfo(AbstractStepAction stepAction);

	String getStyleClass();

	boolean isPluginType(AbstractStepAction stepAction);

	PluginData convertStepActionToPluginData(AbstractStepAction stepAction);

	AbstractStepAction convertPluginDataToStepAction(PluginData pluginData);

	List<Message> validateAction(AbstractStepAction stepAction);
}
