/*
 * Runs after JSF's restore-view phase on every request to apply the user's locale. A "lang"
 * request parameter, when present, is written to the session's PreferencesBean and saved, and then
 * the view root gets the bean's current locale. Any exception, including the NullPointerException
 * thrown when no user is loaded, is logged at warn level and swallowed so the request continues.
 */
package com.jalvilia.rapiddeploy.web.user;

import com.jalvilia.rapiddeploy.faces.FacesUtils;

import jakarta.faces.context.FacesContext;
import jakarta.faces.event.PhaseEvent;
import jakarta.faces.event.PhaseId;
import jakarta.faces.event.PhaseListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PreferencesPhaseListener implements PhaseListener {

  private static final long serialVersionUID = 7457610520111157103L;

  private static final Log log = LogFactory.getLog(PreferencesPhaseListener.class);

  @Override
  public void afterPhase(PhaseEvent event) {
    try {
      PreferencesBean preferencesBean = FacesUtils.getManagedBean("preferencesBean", PreferencesBean.class);

      String lang = FacesUtils.getParameterString("lang");
      if (lang != null) {
        preferencesBean.setCurrentLocaleLanguage(lang);
        preferencesBean.saveUserContext();
      }

      if (FacesContext.getCurrentInstance().getViewRoot() != null) {
        // The view root may be null after restore view, so this step is skipped in that case.
        FacesContext.getCurrentInstance().getViewRoot().setLocale(preferencesBean.getCurrentLocale());
      }

    } catch (Exception e) {
      log.warn(e.getMessage());
    }
  }

  @Override
  public void beforePhase(PhaseEvent event) {
  }

  @Override
  public PhaseId getPhaseId() {
    return PhaseId.RESTORE_VIEW;
  }

}
