/*
 * Describes a WebSphere 8.5 deployment template that reports a fixed plugin name and version and
 * returns three Python scripts from its own package on the classpath.
 */
package com.jalvilia.rapiddeploy.plugins.products.ibm.websphere85.templates.standard;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginTemplate;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvTask;
import com.jalvilia.rapiddeploy.plugins.products.ibm.websphere85.templates.WebSphere85Template;

import java.io.InputStream;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB can marshal and unmarshal this class as an XML root element, which needs the public
 * no-argument constructor below.
 */
@XmlRootElement
public class WebSphere85StandardTemplate extends WebSphere85Template implements IPluginTemplate {

  private static final long serialVersionUID = -4500129138463687792L;

  public WebSphere85StandardTemplate() {
    super();
  }

  public String getPluginName() {
    return "WebSphere 8.5 Standard Template";
  }

  public String getPluginVersion() {
    return "5.1.0";
  }

  /**
   * The body is empty, so the task's flags stay as they were.
   */
  @Override
  protected void setFlags(MvTask task) { }

  @Override
  public InputStream getTemplateFile() {
    // Each call opens a new stream that the caller must close; the class loader returns null when
    // the script is not on the classpath.
    return WebSphere85StandardTemplate.class.getClassLoader()
        .getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/ibm/websphere85/templates/standard/template_nd.py");
  }

  @Override
  public InputStream getDsFile() {
    // This uses the same lookup as getTemplateFile, and only the file name differs.
    return WebSphere85StandardTemplate.class.getClassLoader()
        .getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/ibm/websphere85/templates/standard/template_dspart.py");
  }

  @Override
  public InputStream getAEMFile() {
    return WebSphere85StandardTemplate.class.getClassLoader()
        .getResourceAsStream("com/jalvilia/rapiddeploy/plugins/products/ibm/websphere85/templates/standard/template_nd_aem.py");

  }
}
