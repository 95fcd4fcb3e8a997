/*
 * Base for report plugins that reads the report format, template and parameters from the plugin's
 * dynamic fields and refuses every context-specific init overload. The format and template are
 * found by the field keys "reportFormat" and "reportTemplate". Parameters are the fields whose
 * header title matches the selected template name, each converted to the Java type named by its
 * class type. The static lookups let a caller read a selection from a PluginData without a handler
 * instance.
 */
package com.jalvilia.rapiddeploy.service.report;

import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.plugin.DynamicField;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginReport;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.xml.resource.Resource;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.plugin.AbstractPluginHandler;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractReportHandler<T> extends AbstractPluginHandler<T> implements
        IPluginReport {

    private static final long serialVersionUID = 4274065705545281614L;
    private static final Log log = LogFactory.getLog(AbstractReportHandler.class);

    /**
     * Reporting plugins take no deployment context, so this overload and the project, server and
     * resource ones below all throw a RuntimeException instead of initialising.
     */
    @Override
    public void init(Environment environment) {
        throw new RuntimeException("Cannot specify an environment for reporting plugins");
    }

    @Override
    public void init(Project project) {
        throw new RuntimeException("Cannot specify an project for reporting plugins");
    }

    @Override
    public void init(Project project, Environment environment) {
        throw new RuntimeException("Cannot specify a project and environment for reporting plugins");
    }

    @Override
    public void init(Server server) {
        throw new RuntimeException("Cannot specify a server for reporting plugins");
    }

    @Override
    public void init(Resource resource) {
        throw new RuntimeException("Cannot specify a resource for reporting plugins");
    }

    /**
     * Uses the first field keyed "reportFormat" and splits its choice list on commas without
     * trimming, so "pdf, csv" gives "pdf" and " csv". If no such field exists, a
     * RapidDeployException is thrown rather than an empty array being returned.
     */
    @Override
    public String[] getAllSupportedReportFormats() {
        for(DynamicField dynamicField : this.getPluginData().getFields()) {
            if("reportFormat".equals(dynamicField.getFieldKey())) {
                return dynamicField.getListOfChoices().split(",");
            }
        }
        throw new RapidDeployException("The ui-plugin.xml file for this report plugin is not well formed and does not contain the field with the key named: reportFormat typical values are [pdf,csv,xls,xml,html]");
    }

    @Override
    public String getSelectedReportFormat() {
        return getSelectedReportFormat(this.getPluginData());
    }

    /**
     * The first field keyed "reportFormat" wins, and its stored value is returned as is, with no
     * check against the allowed choices.
     */
    public static String getSelectedReportFormat(PluginData pluginData) {
        for(DynamicField dynamicField : pluginData.getFields()) {
            if("reportFormat".equals(dynamicField.getFieldKey())) {
                return dynamicField.getFieldValue();
            }
        }
        throw new RapidDeployException("The ui-plugin.xml file for this report plugin is not well formed and does not contain the field with the key named: reportFormat typical values are [pdf,csv,xls,xml,html]");
    }

    /**
     * This is the same lookup and split as for formats, but on the "reportTemplate" field.
     */
    @Override
    public String[] getAllReportTemplateNames() {
        for(DynamicField dynamicField : this.getPluginData().getFields()) {
            if("reportTemplate".equals(dynamicField.getFieldKey())) {
                return dynamicField.getListOfChoices().split(",");
            }
        }
        throw new RapidDeployException("The ui-plugin.xml file for this report plugin is not well formed and does not contain the field with the key named: reportTemplate");
    }

    /**
     * The template name returned here is what getSelectedReportParameters matches against each
     * field's header title.
     */
    public static String getSelectedReportTemplateName(PluginData pluginData) {
        for(DynamicField dynamicField : pluginData.getFields()) {
            if("reportTemplate".equals(dynamicField.getFieldKey())) {
                return dynamicField.getFieldValue();
            }
        }
        throw new RapidDeployException("The ui-plugin.xml file for this report plugin is not well formed and does not contain the field with the key named: reportTemplate");
    }

    @Override
    public String getSelectedReportTemplateName() {
        return getSelectedReportTemplateName(this.getPluginData());
    }

    /**
     * A field counts as a parameter of the selected template when its header title equals the
     * template name and it is not one of the two selector fields. Its field key becomes the map
     * key.
     */
    @Override
    public Map<String, Object> getSelectedReportParameters() {
        // With a HashMap, a later field with the same key overwrites an earlier one.
        Map<String, Object> params = new HashMap<String, Object>();

        String reportTemplateName = getSelectedReportTemplateName();

        for(DynamicField dynamicField : this.getPluginData().getFields()) {
            // A blank template name matches nothing, so the method then returns an empty map.
            if(StringUtils.isNotBlank(reportTemplateName) && reportTemplateName.equals(dynamicField.getHeaderTitle()) && !"reportFormat".equals(dynamicField.getFieldKey()) && !"reportTemplate".equals(dynamicField.getFieldKey())) {
                try {
                    // A class type not in this chain is skipped silently, and that field never
                    // reaches the map.
                    if("java.lang.String".equals(dynamicField.getClassType())) {
                        params.put(dynamicField.getFieldKey(), dynamicField.getFieldValue());
                    } else if("java.lang.Integer".equals(dynamicField.getClassType())) {
                        params.put(dynamicField.getFieldKey(), Integer.valueOf(dynamicField.getFieldValue()));
                    } else if("java.lang.Long".equals(dynamicField.getClassType())) {
                        params.put(dynamicField.getFieldKey(), Long.valueOf(dynamicField.getFieldValue()));
                    } else if("java.lang.Double".equals(dynamicField.getClassType())) {
                        params.put(dynamicField.getFieldKey(), Double.valueOf(dynamicField.getFieldValue()));
                    } else if("java.util.Date".equals(dynamicField.getClassType())) {
                        // The value must be a two-digit day, two-digit month and four-digit year
                        // separated by dashes. A fresh formatter is built per field because
                        // SimpleDateFormat keeps mutable state.
                        params.put(dynamicField.getFieldKey(), new SimpleDateFormat("dd-MM-yyyy").parse(dynamicField.getFieldValue()));
                    } else if("java.lang.Boolean".equals(dynamicField.getClassType())) {
                        params.put(dynamicField.getFieldKey(), Boolean.valueOf(dynamicField.getFieldValue()));
                    }
                } catch(Exception e) {
                    // A conversion failure, such as "abc" for an Integer field, is logged and only
                    // that parameter is left out. The remaining fields are still processed.
                    log.error("Error setting report parameters for report: " + reportTemplateName, e);
                }
            }
        }

        // The map can be empty but is never null.
        return params;
    }
}
