/*
 * Converts a variable-check step between its step-action object and the plugin form. The action
 * names a job variable and may carry a skip value, an error value and a success value, all stored
 * as strings. convertStepActionToPluginData fills a deep copy of the base handler's template with
 * whichever values are set. convertPluginDataToStepAction reads back only the non-blank fields.
 * getShortInfo turns the same values into readable lines, and validateAction requires only the
 * variable name.
 */
package com.jalvilia.rapiddeploy.plugins.step.variable.check;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.jobplan.AbstractStepAction;
import com.jalvilia.rapiddeploy.domain.jobplan.VariableCheckStepAction;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.service.plugin.step.AbstractPipelineStepHandler;
import com.jalvilia.rapiddeploy.utilities.io.DeepCopy;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class VariableCheckPipelineStep extends AbstractPipelineStepHandler<VariableCheckStepAction> {

	/**
	 * Form field keys; a value moves between form and action only when a DynamicField's key equals
	 * one of these.
	 */
	private static final String SKIP_VALUE = "skipValue";

	private static final String ERROR_VALUE = "errorValue";

	private static final String SUCCESS_VALUE = "successValue";

	private static final String VARIABLE_NAME = "variableName";

	private static final long serialVersionUID = 7321734765664362909L;

	private static final String PLUGIN_NAME = "Variable Check Step";

    private static final String SHORT_NAME = "Variable";

	@Override
	public String getPluginName() {
		return PLUGIN_NAME + " (v" + getPluginVersion() + ")";
	}

	@Override
    public String getShortName() {
        return SHORT_NAME;
	}

	@Override
    public String getShortInfo(final AbstractStepAction stepAction) {
		// The variable line is always added for a matching action, so a null name shows as
		// "[null]". Example: name "env" with error value "prod" gives "Variable Check
		// Step\nChecking job variable [env]\nFail if value [prod] matches."
		final StringBuilder sb = new StringBuilder(PLUGIN_NAME);

		if (stepAction instanceof VariableCheckStepAction) {
			final VariableCheckStepAction variableCheckStepAction = (VariableCheckStepAction) stepAction;

			sb.append("\nChecking job variable [").append(variableCheckStepAction.getVariableName()).append("]");

			if (variableCheckStepAction.getSkipValue() != null) {
				sb.append("\nSkip if variable value [").append(variableCheckStepAction.getSkipValue()).append("] matches.");
			}

			if (variableCheckStepAction.getErrorValue() != null) {
				sb.append("\nFail if value [").append(variableCheckStepAction.getErrorValue()).append("] matches.");
			}

			if (variableCheckStepAction.getSuccessValue() != null) {
				// The success value is worded as a failure condition: the text says to fail when
				// the variable's value differs from it.
				sb.append("\nFail if value [").append(variableCheckStepAction.getSuccessValue()).append("] does NOT match.");
			}
		}

		return sb.toString();
	}

	@Override
	public boolean isPluginType(final AbstractStepAction stepAction) {
		return stepAction instanceof VariableCheckStepAction;
	}

	@Override
	public PluginData convertStepActionToPluginData(final AbstractStepAction stepAction) {
		// init() runs before the template is read from the base handler.
		init();

		// Values are set on the copy only, which keeps the template unchanged for later calls.
		final PluginData pluginData = DeepCopy.copy(getPluginData());

		if (pluginData != null) {

			for (final DynamicField dynamicField : pluginData.getFields()) {
				// For a null or foreign action, every field keeps its template value.
				if (stepAction instanceof VariableCheckStepAction) {
					final VariableCheckStepAction variableCheckStepAction = (VariableCheckStepAction) stepAction;

					// Null values are skipped, so those fields keep their template defaults.
					if (dynamicField.getFieldKey().equals(VARIABLE_NAME) && variableCheckStepAction.getVariableName() != null) {
						dynamicField.setFieldValue(variableCheckStepAction.getVariableName().toString());
					} else if (dynamicField.getFieldKey().equals(SUCCESS_VALUE) && variableCheckStepAction.getSuccessValue() != null) {
						dynamicField.setFieldValue(variableCheckStepAction.getSuccessValue().toString());
					} else if (dynamicField.getFieldKey().equals(ERROR_VALUE) && variableCheckStepAction.getErrorValue() != null) {
						dynamicField.setFieldValue(variableCheckStepAction.getErrorValue().toString());
					} else if (dynamicField.getFieldKey().equals(SKIP_VALUE) && variableCheckStepAction.getSkipValue() != null) {
						dynamicField.setFieldValue(variableCheckStepAction.getSkipValue().toString());
					}
				}
			}
		}

		return pluginData;
	}

	@Override
	public AbstractStepAction convertPluginDataToStepAction(final PluginData pluginData) {
		final VariableCheckStepAction variableCheckStepAction = new VariableCheckStepAction();

		if (pluginData != null) {
			for (final DynamicField dynamicField : pluginData.getFields()) {

				// Each field matches at most one key, and blank values are skipped; a success
				// value of "  " leaves successValue unset. Non-blank values are stored as given,
				// without trimming.
				if (dynamicField.getFieldKey().equals(VARIABLE_NAME) && StringUtils.isNotBlank(dynamicField.getFieldValue())) {
					variableCheckStepAction.setVariableName(dynamicField.getFieldValue());
				} else if (dynamicField.getFieldKey().equals(SUCCESS_VALUE) && StringUtils.isNotBlank(dynamicField.getFieldValue())) {
					variableCheckStepAction.setSuccessValue(dynamicField.getFieldValue());
				} else if (dynamicField.getFieldKey().equals(ERROR_VALUE) && StringUtils.isNotBlank(dynamicField.getFieldValue())) {
					variableCheckStepAction.setErrorValue(dynamicField.getFieldValue());
				} else if (dynamicField.getFieldKey().equals(SKIP_VALUE) && StringUtils.isNotBlank(dynamicField.getFieldValue())) {
					variableCheckStepAction.setSkipValue(dynamicField.getFieldValue());
				}

			}
		}

		return variableCheckStepAction;
	}

	@Override
	public List<Message> validateAction(final AbstractStepAction stepAction) {
		final List<Message> msgs = new ArrayList<Message>();

		if (stepAction instanceof VariableCheckStepAction) {
			final VariableCheckStepAction variableCheckStepAction = (VariableCheckStepAction) stepAction;

			// ----- VALIDATIONS START ---

			if (StringUtils.isBlank(variableCheckStepAction.getVariableName())) {
				msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Variable Name is required."));
			}

			// ----- VALIDATIONS END ---
		} else {
			// A null or foreign action gets this single error.
			msgs.add(new Message(Severity.ERROR, PLUGIN_NAME, "ERROR, Invalid step action object: [" + stepAction + "]."));
		}

		return msgs;
	}
}
