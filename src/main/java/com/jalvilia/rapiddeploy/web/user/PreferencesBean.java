/*
 * Session-scoped Spring bean that exposes the logged-in user's display preferences to JSF pages
 * and hands them to the user service for saving. Most getters reload the current user from the
 * security service, fill in a missing or unusable value from the RapidDeployConfig bundle (growl
 * life comes from PropertyCache), and return it. With no user loaded they return the default
 * without storing anything. Setters write onto the object returned by getUserContext, and only
 * saveUserContext passes that object to the user service. The action listeners call
 * saveUserContext and then add a faces message, while the static arrays feed the page's selection
 * lists.
 */
package com.jalvilia.rapiddeploy.web.user;

import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.faces.FacesUtils;
import com.jalvilia.rapiddeploy.service.admin.UserService;
import com.jalvilia.rapiddeploy.service.security.SecurityService;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.utilities.spring.AppContext;
import com.jalvilia.rapiddeploy.web.security.SecurityUtil;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ActionEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * The session scope with a class-based proxy lets wider-scoped beans hold a reference that
 * resolves to the current session's instance.
 */
@Component("preferencesBean")
@Scope(value = "session", proxyMode=ScopedProxyMode.TARGET_CLASS)
public class PreferencesBean implements Serializable {

  private static final long serialVersionUID = 5715138209989353221L;

  /**
   * Pairs a theme id from FacesUtils.loadThemes (label) with its lower-cased form (name), and
   * toString returns the name that getThemeName matches against.
   */
  public static class Theme {
    private String label;
    private String name;

    public Theme(String label, String name) {
      this.label = label;
      this.name = name;
    }

    public void setLabel(String label) {
      this.label = label;
    }

    public String getLabel() {
      return label;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  /**
   * Filled once by the static block and shared by every session; getSupportedThemes returns this
   * same mutable list.
   */
  public static final List<Theme> supportedThemes = new ArrayList<Theme>();
  public static final String[] supportedLayouts = new String[] { "top-left", "left" };
  public static final String[] supportedShowPagers = new String[] { "top", "bottom", "both" };
  public static final String[] supportedFieldsetPositions = new String[] { "left", "right", "top-left", "top-right" };
  public static final String[] supportedDateFormats = new String[] { "dd-MM-yyyy", "yyyy-MM-dd", "yyyyMMdd", "EEE MMM dd yyyy" };
  /**
   * getRowsPerPage joins these into "10,25,50,100".
   */
  public static final int[] supportedPageSizes = new int[] { 10, 25, 50, 100 };
  public static final int[] supportedFilterDelayTimes = new int[] { 500, 750, 1000, 1250, 1500, 1750, 2000, 2500, 3000, 3500, 4000, 4500, 5000 };
  /**
   * Kept as strings because the auto-refresh interval is stored as a string, and
   * getAutoRefreshInterval accepts only numeric text.
   */
  public static final String[] supportedAutoRefreshIntervalTimes = new String[] { "2", "3", "5", "10", "20", "30", "60" };
  /**
   * saveLocaleActionListener persists a locale only when it equals one of these, so at present
   * only English is accepted.
   */
  public static final Locale[] supportedLocales =  new Locale[] {Locale.ENGLISH};

  private static final Log log = LogFactory.getLog(PreferencesBean.class);

  static {
    // Runs once when the class loads; for example, an id "Nova" yields label "Nova" and name
    // "nova".
    for (String themeId : FacesUtils.loadThemes()) {
      supportedThemes.add(new Theme(themeId, themeId.toLowerCase()));
    }
  }

  public void saveUserContextListener(ActionEvent e) {
    saveUserContext();
  }

  /**
   * Transient so it is not serialized with the session; getBundle reloads it on first use
   * afterwards.
   */
  private transient ResourceBundle  rapiddeployConfig;

  public ResourceBundle getBundle() {
    // Needs a current FacesContext and uses the application default locale, not the user's locale.
    if (rapiddeployConfig == null) {
      rapiddeployConfig = ResourceBundle.getBundle("RapidDeployConfig", FacesContext.getCurrentInstance().getApplication().getDefaultLocale());
    }
    return rapiddeployConfig;
  }

  /**
   * Fills every bundle-backed field except growl life; it only sets fields on the object, and
   * saving happens when saveUserContext runs. A non-numeric tablePageSize or tableFilterDelay
   * throws NumberFormatException.
   */
  private void setDefaultContext(UserDetail userDetail) {
    log.info("No user preferences stored for user " + userDetail.getUsername() + ", persisting default preferences");
    userDetail.setDateFormat(getBundle().getString("dateFormat"));
    userDetail.setFieldsetPosition(getBundle().getString("fieldsetPosition"));
    userDetail.setFieldsetWidth(getBundle().getString("fieldsetWidth"));
    userDetail.setAutoRefreshInterval(getBundle().getString("autoRefreshInterval"));
    userDetail.setLocale(FacesContext.getCurrentInstance().getApplication().getDefaultLocale().toString());
    userDetail.setLayoutName(getBundle().getString("menuPosition"));
    userDetail.setThemeName(getBundle().getString("defaultTheme"));
    userDetail.setPageSize(Integer.valueOf(getBundle().getString("tablePageSize")));
    userDetail.setTableFilterDelay(Integer.valueOf(getBundle().getString("tableFilterDelay")));
  }

  /**
   * Does nothing when no one is logged in; a failure is turned into an error message rather than
   * thrown, so callers carry on and still add their own info message.
   */
  public void saveUserContext() {
    if (getIsUserLoggedIn()) {
      try {
        getUserService().updateUserPreferences(getUserContext());
      } catch (Exception e) {
        FacesUtils.addMessage(FacesMessage.SEVERITY_ERROR, "Preferences Panel", "ERROR: " + e.getMessage());
      }
    }
  }

  /**
   * A blank locale is treated as "no preferences stored", which triggers the full set of defaults.
   * Every getter calls this several times, each time going to loadCurrentUser.
   */
  public UserDetail getUserContext() {
    UserDetail userDetail = getSecurityService().loadCurrentUser();
    if (userDetail != null && StringUtils.isBlank(userDetail.getLocale())) {
      setDefaultContext(userDetail);
    }
    return userDetail;
  }

  /**
   * True only when the highest queued severity is exactly ERROR; no messages (null) gives false.
   */
  public boolean getHasValidationErrors() {
    return FacesMessage.SEVERITY_ERROR.equals(FacesContext.getCurrentInstance().getMaximumSeverity());
  }

  public void setCurrentLocale(Locale currentLocale) {
    UserDetail userDetail = getUserContext();
    if (userDetail != null) {
      userDetail.setLocale(currentLocale.toString());
    }
  }

  /**
   * The stored string is used as the language alone, so "en" gives Locale.ENGLISH; with no user,
   * the application default is returned.
   */
  public Locale getCurrentLocale() {
    UserDetail userDetail = getUserContext();
    if (userDetail != null) {
      return new Locale(userDetail.getLocale());
    }
    return FacesContext.getCurrentInstance().getApplication().getDefaultLocale();
  }

  /**
   * Copies the locales configured for the JSF application into a list for the page.
   */
  public List<Locale> getAvailableLocales() {
    List<Locale> locales = new ArrayList<Locale>();
    Iterator<Locale> it = FacesContext.getCurrentInstance().getApplication().getSupportedLocales();
    while (it.hasNext()) {
      locales.add(it.next());
    }
    return locales;
  }

  /**
   * Throws NullPointerException when no user is loaded; PreferencesPhaseListener catches and logs
   * it.
   */
  public void setCurrentLocaleLanguage(String language) {
    getUserContext().setLocale(language);
  }

  public boolean getIsUserLoggedIn() {
    return SecurityUtil.isUserLoggedIn();
  }

  public String getLoggedInUserName() {
    return SecurityUtil.getLoggedInUserName();
  }

  public String getDateFormat() {
    if (getUserContext() != null) {
      if (StringUtils.isBlank(getUserContext().getDateFormat())) {
        getUserContext().setDateFormat(getBundle().getString("dateFormat"));
      }
      return getUserContext().getDateFormat();
    }
    return getBundle().getString("dateFormat");
  }

  public void setDateFormat(String dateFormat) {
    getUserContext().setDateFormat(dateFormat);
  }

  /**
   * Resets the stored theme when it is blank or matches no supported name case-sensitively; for
   * example, "Nova" does not match "nova" and is replaced by defaultTheme.
   */
  public String getThemeName() {
    if (getUserContext() != null) {
      if (StringUtils.isBlank(getUserContext().getThemeName()) ||
          !getSupportedThemes().stream().anyMatch(t -> Strings.CS.equals(t.getName(), getUserContext().getThemeName()))) {
        getUserContext().setThemeName(getBundle().getString("defaultTheme"));
      }
      return getUserContext().getThemeName();
    }
    return getBundle().getString("defaultTheme");
  }

  public void setThemeName(String themeName) {
    getUserContext().setThemeName(themeName);
  }

  public List<Theme> getSupportedThemes() {
    return supportedThemes;
  }

  public String getLayoutName() {
    if (getUserContext() != null) {
      if (StringUtils.isBlank(getUserContext().getLayoutName())) {
        getUserContext().setLayoutName(getBundle().getString("menuPosition"));
      }
      return getUserContext().getLayoutName();
    }
    return getBundle().getString("menuPosition");
  }

  public void setLayoutName(String layoutName) {
    getUserContext().setLayoutName(layoutName);
  }

  public String[] getSupportedLayouts() {
    return supportedLayouts;
  }

  /**
   * A blank value is kept (the listener shows it as "Never"); non-numeric text such as "5s" is
   * replaced by the bundle default, while "10" is kept.
   */
  public String getAutoRefreshInterval() {
    if (getUserContext() != null) {
      if (StringUtils.isNotBlank(getUserContext().getAutoRefreshInterval()) && !StringUtils.isNumeric(getUserContext().getAutoRefreshInterval())) {
        getUserContext().setAutoRefreshInterval(getBundle().getString("autoRefreshInterval"));
      }
      return getUserContext().getAutoRefreshInterval();
    }
    return getBundle().getString("autoRefreshInterval");
  }

  public void setAutoRefreshInterval(String autoRefreshInterval) {
    getUserContext().setAutoRefreshInterval(autoRefreshInterval);
  }

  /**
   * Only a null page size is filled in; any stored number, even one outside supportedPageSizes, is
   * returned as is.
   */
  public int getPageSize() {
    if (getUserContext() != null) {
      if (getUserContext().getPageSize() == null) {
        getUserContext().setPageSize(Integer.parseInt(getBundle().getString("tablePageSize")));
      }
      return getUserContext().getPageSize();
    }
    return Integer.parseInt(getBundle().getString("tablePageSize"));
  }

  public int getRows() {
    return getPageSize();
  }

  public String getRowsPerPage() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < supportedPageSizes.length; i++) {
      sb.append(supportedPageSizes[i]);
      if (i < (supportedPageSizes.length - 1)) {
        sb.append(",");
      }
    }
    return sb.toString();
  }

  /**
   * Compares against getPageSize, which may first store the default, and writes only on a change;
   * with no user, a value differing from the default throws NullPointerException.
   */
  public void setPageSize(int pageSize) {
    if (pageSize != getPageSize()) {
      log.debug("Page Size has changed from [" + getPageSize() + "] to [" + pageSize + "].");
      getUserContext().setPageSize(pageSize);
    }
  }

  public int getTableFilterDelay() {
    if (getUserContext() != null) {
      if (getUserContext().getTableFilterDelay() == null) {
        getUserContext().setTableFilterDelay(Integer.valueOf(getBundle().getString("tableFilterDelay")));
      }
      return getUserContext().getTableFilterDelay();
    }
    return Integer.parseInt(getBundle().getString("tableFilterDelay"));
  }

  /**
   * Same compare-then-write rule as setPageSize.
   */
  public void setTableFilterDelay(int tableFilterDelay) {
    if (tableFilterDelay != getTableFilterDelay()) {
      log.debug("Table filter delay has changed from [" + getTableFilterDelay() + "] to [" + tableFilterDelay + "].");
      getUserContext().setTableFilterDelay(tableFilterDelay);
    }
  }

  /**
   * Defaults come from the rapiddeploy.web.growl.life property, or 3000 when it is absent, not
   * from the bundle.
   */
  public int getGrowlLife() {
    if (getUserContext() != null) {
      if (getUserContext().getGrowlLife() == null) {
        getUserContext().setGrowlLife(PropertyCache.getPropertyAsNumber("rapiddeploy.web.growl.life", 3000).intValue());
      }
      return getUserContext().getGrowlLife();
    }
    return PropertyCache.getPropertyAsNumber("rapiddeploy.web.growl.life", 3000).intValue();
  }

  /**
   * Same compare-then-write rule as setPageSize.
   */
  public void setGrowlLife(int growlLife) {
    if (growlLife != getGrowlLife()) {
      log.debug("Growl Message Life has changed from [" + getGrowlLife() + "] to [" + growlLife + "].");
      getUserContext().setGrowlLife(growlLife);
    }
  }

  public String getFieldsetPosition() {
    if (getUserContext() != null) {
      if (StringUtils.isBlank(getUserContext().getFieldsetPosition())) {
        getUserContext().setFieldsetPosition(getBundle().getString("fieldsetPosition"));
      }
      return getUserContext().getFieldsetPosition();
    }
    return getBundle().getString("fieldsetPosition");
  }

  public void setFieldsetPosition(String fieldsetposition) {
    getUserContext().setFieldsetPosition(fieldsetposition);
  }

  public String[] getSupportedShowPagers() {
    return supportedShowPagers;
  }

  public String[] getSupportedFieldsetPositions() {
    return supportedFieldsetPositions;
  }

  public String[] getSupportedDateFormats() {
    return supportedDateFormats;
  }

  public int[] getSupportedPageSizes() {
    return supportedPageSizes;
  }

  public int[] getSupportedFilterDelayTimes() {
    return supportedFilterDelayTimes;
  }

  public String[] getSupportedAutoRefreshIntervalTimes() {
    return supportedAutoRefreshIntervalTimes;
  }

  @Override
  public String toString() {
    // Loads the current user each time it is called.
    return "PreferencesBean [userDetails=" + getUserContext() + "]";
  }

  public void applyThemeActionListener() {
    saveUserContext();
  }

  public void savePageSizeActionListener() {
    saveUserContext();
    // The info message is added even when saveUserContext has already reported an error.
    FacesUtils.addMessage(FacesMessage.SEVERITY_INFO, "Preferences Panel", "New value [" + String.valueOf(getUserContext().getPageSize()) + "] for Row Per Page was applied.");
    FacesUtils.saveFacesMessages();
  }

  public void saveFilterDelayActionListener() {
    saveUserContext();
    FacesUtils.addMessage(FacesMessage.SEVERITY_INFO, "Preferences Panel", "New value [" + String.valueOf(getUserContext().getTableFilterDelay()) + "] for table filter delay was applied.");
    FacesUtils.saveFacesMessages();
  }

  public void saveAutoRefreshIntervalActionListener() {
    saveUserContext();
    // A blank interval is reported as "Never".
    FacesUtils.addMessage(FacesMessage.SEVERITY_INFO, "Preferences Panel", "New value [" + (StringUtils.isNotBlank(getUserContext().getAutoRefreshInterval()) ? getUserContext().getAutoRefreshInterval() : "Never") + "] for auto refresh interval was applied.");
    FacesUtils.saveFacesMessages();
  }

  /**
   * Checks the language the user entered against supportedLocales. When it is supported it is
   * persisted; otherwise the locale is reset to the application default and nothing is saved.
   */
  public void saveLocaleActionListener() {
    boolean supported = false;
    // Parsed as a language only, so a stored "en" equals Locale.ENGLISH.
    Locale userLocale = new Locale(getUserContext().getLocale());
    for (Locale supportedLocale : supportedLocales) {
      if (supportedLocale.equals(userLocale)) {
        supported = true;
        break;
      }
    }

    if (supported) {
      saveUserContext();
      // Called after the save, so this write reaches only the in-memory user object.
      setCurrentLocale(userLocale);
      FacesUtils.addMessage(FacesMessage.SEVERITY_INFO, "Preferences Panel", "New value [" + userLocale.getDisplayLanguage(userLocale) + "] for Locale was applied.");
    } else {
      // The reset is not saved; it stays on the in-memory user object only.
      getUserContext().setLocale(FacesContext.getCurrentInstance().getApplication().getDefaultLocale().toString());
      // getDisplayLanguage(userLocale) names the rejected language in its own language.
      FacesUtils.addMessage(FacesMessage.SEVERITY_WARN, "Preferences Panel", "The language  [" + userLocale.getDisplayLanguage(userLocale) + "] is not currently supported. Please contact ExampleCorp if you would like this feature.");
    }
    FacesUtils.saveFacesMessages();
  }

  public void saveLayoutActionListener() {
    saveUserContext();
  }

  /**
   * Looked up on every call, so the session-scoped instance keeps no service reference.
   */
  private UserService getUserService() {
    return AppContext.get().getBean("userService", UserService.class);
  }

  private SecurityService getSecurityService() {
    return AppContext.get().getBean("securityService", SecurityService.class);
  }

}
