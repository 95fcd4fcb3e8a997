package com.jalvilia.rapiddeploy.domain.plugin;

import java.util.Map;

/**
 * A report with selectable templates, formats and parameters.
 */
public interface IPluginReport extends IPluginFunction {

	String[] getAllSupportedReportFormats();

	String getSelectedReportFormat();

	String[] getAllReportTemplateNames();

	String getSelectedReportTemplateName();

	Map<String, Object> getSelectedReportParameters();
}
