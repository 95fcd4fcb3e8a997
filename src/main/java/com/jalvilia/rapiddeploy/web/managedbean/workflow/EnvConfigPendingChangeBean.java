/*
 * Backs a view-scoped page that lists pending environment configuration changes through a lazy
 * data model created in init. From that list, viewChange stores this bean on the session and
 * forwards to the edit or promotion authorisation page for one change. The approval helpers query
 * the approval service for the current user and cache each change's approval on the change itself.
 * A nullable flag remembers whether the history panel is collapsed and takes its default from
 * whether the model has data.
 */
package com.jalvilia.rapiddeploy.web.managedbean.workflow;

import com.jalvilia.rapiddeploy.domain.approval.Approval;
import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChange;
import com.jalvilia.rapiddeploy.domain.deploy.environment.EnvConfigPendingChangeType;
import com.jalvilia.rapiddeploy.exceptions.ApprovalException;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean;
import com.jalvilia.rapiddeploy.web.model.EnvConfigPendingChangeLazyDataModel;

import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.primefaces.event.ToggleEvent;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component("envConfigPendingChangeBean")
@Scope(value = "view", proxyMode = ScopedProxyMode.TARGET_CLASS)
public class EnvConfigPendingChangeBean extends AbstractBackingBean {

  private static final long serialVersionUID = -7594658548086908418L;
  private static final Log log = LogFactory.getLog(EnvConfigPendingChangeBean.class);

  /**
   * Session key under which viewChange stores this bean for the authorisation page.
   */
  public static final String KEY_CONFIG_CHANGE_BEAN = "configChangeBean";
  /**
   * Name of the request parameter that carries the change id in the forward.
   */
  public static final String ENV_CONFIG_CHANGE_ID = "envConfigChangeId";

  private EnvConfigPendingChangeLazyDataModel envConfigPendingChangeLazyDataModel;
  private EnvConfigPendingChange envConfigPendingChange;
  /**
   * Null means not yet decided; isHistoryCollapsed fills it in on first read.
   */
  private Boolean historyCollapsed = null;

  @Override
  protected void init() {
    log.trace("Intialising EnvConfigPendingChangeBean");
    setEnvConfigPendingChangeLazyDataModel(new EnvConfigPendingChangeLazyDataModel("env-config-pending-change-env-config-pending-changes"));
  }

  public EnvConfigPendingChange getEnvConfigPendingChange() {
    return envConfigPendingChange;
  }

  public void setEnvConfigPendingChange(EnvConfigPendingChange envConfigPendingChange) {
    this.envConfigPendingChange = envConfigPendingChange;
  }

  public EnvConfigPendingChangeLazyDataModel getEnvConfigPendingChangeLazyDataModel() {
    return envConfigPendingChangeLazyDataModel;
  }

  public void setEnvConfigPendingChangeLazyDataModel(EnvConfigPendingChangeLazyDataModel envConfigPendingChangeLazyDataModel) {
    this.envConfigPendingChangeLazyDataModel = envConfigPendingChangeLazyDataModel;
  }

  public String getDate(EnvConfigPendingChange envConfigPendingChange){
    // The pattern comes from the current user's settings, so each user sees request dates in their
    // own format; a new formatter is built on every call.
    return new SimpleDateFormat(getCurrentUser().getDateFormat()).format(envConfigPendingChange.getRequestDate());
  }

  public void viewChange(EnvConfigPendingChange envConfigPendingChange){
    if(log.isDebugEnabled()) log.debug("Entering viewChange");
    putOnSession(KEY_CONFIG_CHANGE_BEAN, this);
    // Only EDIT goes to the edit page, and every other type, a null type included, goes to the
    // promotion page; e.g. change id 42 of type EDIT gives the parameter envConfigChangeId=42.
    if(EnvConfigPendingChangeType.EDIT.equals(envConfigPendingChange.getEnvConfigPendingChangeType())){
      forward("authoriseEnvironment","/secured/environment/authoriseEdit", true, ENV_CONFIG_CHANGE_ID +"="+envConfigPendingChange.getId());
    }else {
      forward("authoriseEnvironment","/secured/environment/authorisePromotion", true, ENV_CONFIG_CHANGE_ID +"="+envConfigPendingChange.getId());
    }
  }

  public boolean isUserApprover(EnvConfigPendingChange envConfigPendingChange){
    if(envConfigPendingChange != null){
      try {
        // An ApprovalException is logged and counted as not an approver, and a null change also
        // gives false.
        return getApprovalService().isUserConfigurationChangeApprover(getCurrentUser(), envConfigPendingChange);
      } catch (ApprovalException e) {
        log.error(e.getMessage(), e);
        return false;
      }
    }
    return false;
  }

  public String getPendingApprovalGroups(EnvConfigPendingChange envConfigPendingChange){
    if(envConfigPendingChange != null){
      try {
        List<String> groups = getApprovalService().getPendingApprovalGroups(loadApproval(envConfigPendingChange));
        if (CollectionUtils.isNotEmpty(groups)) {
          // E.g. groups ["Ops", "QA"] give "Ops, QA"; a null change, an empty list or any
          // exception gives null.
          return StringUtils.join(groups, ", ");
        }
      }catch(Exception e){
        log.error(e.getMessage(), e);
      }
    }
    return null;
  }

  public Approval loadApproval(EnvConfigPendingChange envConfigPendingChange){
    // The change must not be null; the loaded approval is stored on it, so later calls reuse it
    // without another service call.
    if(envConfigPendingChange.getApproval() == null){
      envConfigPendingChange.setApproval(getApprovalService().loadApproval(envConfigPendingChange));
    }
    return envConfigPendingChange.getApproval();
  }

  public void setHistoryCollapsed(boolean historyCollapsed){
    this.historyCollapsed = historyCollapsed;
  }

  public boolean isHistoryCollapsed(){
    if(historyCollapsed == null){
      // The first read defaults to collapsed when the model reports no data and to expanded when
      // it has some.
      this.historyCollapsed = !getEnvConfigPendingChangeLazyDataModel().hasData();
    }
    return BooleanUtils.isTrue(historyCollapsed);
  }

  public void historyToggleListener(ToggleEvent event){
    if(log.isDebugEnabled()) log.debug("historyToggleListener");
    // Going through isHistoryCollapsed settles the default before the value is flipped.
    setHistoryCollapsed(!isHistoryCollapsed());
  }

}
