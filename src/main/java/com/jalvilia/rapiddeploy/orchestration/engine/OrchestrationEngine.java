/*
 * Registers the orchestration engine as a plugin of type engine, reporting a fixed name, version
 * and icon paths, and builds its domain object on init. The name embeds the version from
 * getPluginVersion, giving "Orchestration Engine (v5.2.0)". The domain field stays null until init
 * runs.
 */
package com.jalvilia.rapiddeploy.orchestration.engine;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginEngine;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.service.plugin.engine.AbstractEngineHandler;

import jakarta.xml.bind.annotation.XmlRootElement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@XmlRootElement
public class OrchestrationEngine extends AbstractEngineHandler<OrchestrationEngineDomain> implements IPluginEngine {
    
    private final static long serialVersionUID = -5137201633187024154L;

    private static final Log log = LogFactory.getLog(OrchestrationEngine.class);
    private OrchestrationEngineDomain orchestrationEngineDomain;
    
    @Override
    public String getPluginName() {
        return "Orchestration Engine (v" + getPluginVersion() + ")";
    }
    
    @Override
    public PluginType getPluginType() {
        return PluginType.engine;
    }
    
    @Override
    public String getPluginVersion() {
        return "5.2.0";
    }
    
    @Override
    public void init() {
        // Delegates to the base handler's init with the domain class and keeps the returned domain
        // object, so init must run before anything relies on orchestrationEngineDomain.
        orchestrationEngineDomain = super.init(OrchestrationEngineDomain.class);
    }

    @Override
    public String getIconResourceName() {
        return "image/engine_64.png";
    }

    @Override
    public String getThumbnailResourceName() {
        return "image/engine_24.png";
    }
    
}
