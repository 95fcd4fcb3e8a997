/*
 * Data holder for the manual git SCM plugin: it adds one string of meta file set excludes to the
 * git settings it inherits, and is marked for JAXB XML binding.
 */
package com.jalvilia.rapiddeploy.plugins.scm.gitmanual;

import com.jalvilia.rapiddeploy.domain.plugin.PluginFieldValidation;
import com.jalvilia.rapiddeploy.plugins.library.git.utils.GitDomain;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

@XmlRootElement
public class GitScmDomain extends GitDomain implements Cloneable, Serializable {

	private static final long		serialVersionUID	= 1L;

	/**
	 * The NONE validation type is attached to this field, so the excludes value may be any string,
	 * including blank.
	 */
	@PluginFieldValidation(type = PluginFieldValidation.Type.NONE)
	private String					metaFileSetExcludes;
	
    public String getMetaFileSetExcludes() {
		return metaFileSetExcludes;
	}

	public void setMetaFileSetExcludes(String metaFileSetExcludes) {
		this.metaFileSetExcludes = metaFileSetExcludes;
	}

    
}
