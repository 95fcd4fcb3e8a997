/*
 * Lets the user choose an integration plugin by name, load its handler through
 * IntegrationHandlerFactory, and run that handler's integrate, integrate-all, deploy, save and
 * dependency-build actions from the page. Plugin data is cached per plugin name, so switching away
 * from a plugin and back reuses the data already edited for it. Each action first pushes the
 * selected data into the handler and then turns the returned messages into faces messages. The
 * enablement getters report false until a handler is loaded, and the action listeners expect the
 * value change listener to have loaded one.
 */
package com.jalvilia.rapiddeploy.web.managedbean.help;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.PluginData;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.service.integration.AbstractIntegrationHandler;
import com.jalvilia.rapiddeploy.service.integration.IntegrationHandlerFactory;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;

import jakarta.faces.event.ActionEvent;
import jakarta.faces.event.ValueChangeEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Registered in view scope, so the selected plugin and the cached plugin data are held per view.
 */
@Component("jalviliaIntegrationBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class JalviLiaIntegrationBean extends AbstractBackingBean {

    private static final long serialVersionUID = -6402604369818407102L;
    private static final Log log = LogFactory.getLog(JalviLiaIntegrationBean.class);

    private String selectedIntegrationPluginName;
    private PluginData selectedIntegrationPluginData;
    /**
     * Cache of plugin data keyed by plugin name; only the value change listener adds entries, and
     * the getter hands out this same synchronized instance.
     */
    private final Map<String, PluginData> integrationPluginDataMap = Collections.synchronizedMap(new HashMap<String, PluginData>());
    /**
     * Handler for the chosen plugin; null before any choice and after the "none" entry is picked.
     */
    private AbstractIntegrationHandler<?> integrationPlugin;

    /**
     * This and the next four getters answer false whenever no handler is loaded, so the page can
     * hide the matching actions until a plugin is chosen.
     */
    public Boolean isIntegrateEnabled() {
        if (integrationPlugin != null && integrationPlugin.isIntegrateEnabled()) {
            return true;
        }
        return false;
    }

    public Boolean isIntegrateAllEnabled() {
        if (integrationPlugin != null && integrationPlugin.isIntegrateAllEnabled()) {
            return true;
        }
        return false;
    }

    public Boolean isSaveEnabled() {
        if (integrationPlugin != null && integrationPlugin.isSaveEnabled()) {
            return true;
        }
        return false;
    }

    public Boolean isDeployEnabled() {
        if (integrationPlugin != null && integrationPlugin.isDeployEnabled()) {
            return true;
        }
        return false;
    }

    public Boolean isBuildDependenciesEnabled() {
        if (integrationPlugin != null && integrationPlugin.isBuildDependenciesEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * Runs the export on a daemon thread so the request returns at once; the info message marks
     * only the start, and failures inside the thread never reach the page.
     */
    public void buildDependenciesActionListener(ActionEvent event) {
        if (integrationPlugin.isBuildDependenciesEnabled()) {
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    integrationPlugin.buildDependencies();
                }
            }, "Dependencies-Builder");
            t.setDaemon(true);
            t.start();
            addInfoMessage("Building dependencies", "Exporting RapidDeploy dependencies to Chef...");
        }
    }

    public void deployRafActionListener(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("deployRafActionListener");
        }
        try {
            // Hands the handler the data bound to the page, possibly the cached instance, so the
            // deploy uses the user's current edits.
            integrationPlugin.setPluginData(getSelectedIntegrationPluginData());

            List<Message> msgs = integrationPlugin.deployActions();
            // Failures arrive as RapidDeployException; returned messages are converted only when
            // there are any.
            if (!msgs.isEmpty()) {
                convertMessages(msgs);
            }
        } catch (RapidDeployException e) {
            log.error("Error deploying JalviLia RAF actions", e);
            addErrorMessage("Error deploying JalviLia RAF actions", e.getMessage());
        }

    }

    public void itegrateRafActionListener(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("itegrateRafActionListener");
        }
        try {
            integrationPlugin.setPluginData(getSelectedIntegrationPluginData());
            List<Message> msgs = integrationPlugin.integrate();
            if (!msgs.isEmpty()) {
                convertMessages(msgs);
            }
        } catch (RapidDeployException e) {
            log.error("Error connecting to RAF", e);
            addErrorMessage("RAF Integration Error", e.getMessage());
        }
    }

    public void integrateAll(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("integrate");
        }
        try {
            integrationPlugin.setPluginData(getSelectedIntegrationPluginData());
            List<Message> msgs = integrationPlugin.integrateAll();
            if (!msgs.isEmpty()) {
                convertMessages(msgs);
            }
        } catch (RapidDeployException e) {
            log.error("Error occured when integrating", e);
            addErrorMessage("Integration Error", e.getMessage());
        }
    }

    public void saveRafConfigActionListener(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("saveConfigActionListener");
        }
        // No exception is caught here, and the info message is queued before the save runs, so it
        // shows even when the returned messages report problems.
        integrationPlugin.setPluginData(getSelectedIntegrationPluginData());
        addInfoMessage("Configuration saved", "Integration settings have been saved");
        List<Message> msgs = integrationPlugin.saveIntegrationConfiguration();
        if (!msgs.isEmpty()) {
            convertMessages(msgs);
        }
    }

    public void integrationPluginValueChangeListener(ValueChangeEvent event) {
        // A null value is ignored; "none" clears the handler and the data but leaves the last
        // plugin name in place.
        if (event.getNewValue() == null) {
            return;
        }
        if (event.getNewValue().equals("none")) {
            setSelectedIntegrationPluginData(null);
            integrationPlugin = null;
            return;
        }
        String name = (String) event.getNewValue();
        if (log.isDebugEnabled()) {
            log.debug("Selected Integration Plugin: " + name);
        }
        setSelectedIntegrationPluginName(name);

        try {
            // The cache is checked before the handler is loaded, so on a later visit the cached
            // data wins over the handler's own data.
            PluginData pluginData = getIntegrationPluginDataMap().get(name);
            integrationPlugin = (AbstractIntegrationHandler<?>) IntegrationHandlerFactory.loadIntegrationPlugin(name, null);
            // On the first choice of a plugin, its handler's data is adopted and cached; for
            // example, pick A and edit it, pick B, pick A again, and A's edited data comes back
            // from the map.
            if (pluginData == null && integrationPlugin != null) {
                pluginData = integrationPlugin.getPluginData();
                if (pluginData != null) {
                    getIntegrationPluginDataMap().put(name, pluginData);
                }
            }
            // Can be null when the factory returns no handler or the handler has no data.
            setSelectedIntegrationPluginData(pluginData);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            addErrorMessage("Plugin change alert", "Error: " + e.getMessage());
        }
    }

    public PluginData getSelectedIntegrationPluginData() {
        return selectedIntegrationPluginData;
    }

    public void setSelectedIntegrationPluginData(PluginData integrationPluginData) {
        this.selectedIntegrationPluginData = integrationPluginData;
    }

    public String getSelectedIntegrationPluginName() {
        return selectedIntegrationPluginName;
    }

    /**
     * A null is ignored, so the stored name can't be cleared through this setter.
     */
    public void setSelectedIntegrationPluginName(String selectedIntegrationPluginName) {
        if (selectedIntegrationPluginName != null) {
            this.selectedIntegrationPluginName = selectedIntegrationPluginName;
        }
    }

    public Map<String, PluginData> getIntegrationPluginDataMap() {
        return integrationPluginDataMap;
    }

    /**
     * Any service failure is logged and yields null rather than an empty list.
     */
    public List<IPluginFunction> getAllIntegrationPlugins() {
        try {
            return getPluginService().getPluginsByType(PluginType.integration);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    @Override
    protected void init() {

    }
}
