/*
 * Static helpers that work on the FacesContext bound to the calling thread, fetched again on every
 * call: queuing faces messages, reading request parameters and headers, evaluating EL expressions,
 * storing values in the session map, finding themes on the classpath and searching the component
 * tree. The class keeps no state of its own. Its shared state is the context's message list and
 * the session map. saveFacesMessages and restoreFacesMessages hand messages from one to the other
 * through the session key "facesMessages". Apart from getRequestPathInfo, each method that reads
 * the current context uses it without a null check, so callers must run inside a Faces request.
 */
package com.jalvilia.rapiddeploy.faces;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.faces.internal.DefaultOutcomeBuilder;
import com.jalvilia.rapiddeploy.utilities.date.DateHelper;
import com.sun.faces.component.visit.FullVisitContext;

import jakarta.el.ELContext;
import jakarta.el.ExpressionFactory;
import jakarta.el.ValueExpression;
import jakarta.faces.FacesException;
import jakarta.faces.application.FacesMessage;
import jakarta.faces.component.UIComponent;
import jakarta.faces.component.UIViewRoot;
import jakarta.faces.component.visit.VisitCallback;
import jakarta.faces.component.visit.VisitContext;
import jakarta.faces.component.visit.VisitResult;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.swing.SortOrder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class FacesUtils {
    /**
     * Gets the string for a key from a resource bundle declared in <code>faces-config</code>
     *
     * @param bundleName the bundle
     * @param key        the key of string you want to get
     * @return the string stored at <code>key</code>
     */
    public static String getBundleKey(String bundleName, String key) {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        // getString throws MissingResourceException when the key is absent, so callers get an
        // exception rather than a default text.
        return facesContext.getApplication().getResourceBundle(facesContext, bundleName).getString(key);
    }

    /**
     * Create success message facing and add <code>facesMessage</code> to facesContext
     *
     * @param msg the message
     */
    public static void addSuccessMessage(String msg) {
        // A null clientId makes the message global rather than tied to a component. Summary and
        // detail both carry msg, through the private three-argument overload.
        addMessage(null, FacesMessage.SEVERITY_INFO, msg);
    }

    /**
     * Create error message facing and add <code>facesMessage</code> to facesContext
     *
     * @param msg the message
     */
    public static void addErrorMessage(String msg) {
        addMessage(null, FacesMessage.SEVERITY_ERROR, msg);
    }


    /**
     * Create error message facing and add <code>facesMessage</code> to facesContext
     *
     * @param clientId the clientId
     * @param msg      the message
     */
    public static void addErrorMessage(String clientId, String msg) {
        addMessage(clientId, FacesMessage.SEVERITY_ERROR, msg);
    }


    /**
     * Create warning message facing and add <code>facesMessage</code> to facesContext
     *
     * @param clientId the clientId
     * @param msg      the message
     */
    public static void addWarningMessage(String clientId, String msg) {
        addMessage(clientId, FacesMessage.SEVERITY_WARN, msg);
    }

    /**
     * Create warning message facing and add <code>facesMessage</code> to facesContext
     *
     * @param msg the message
     */
    public static void addWarningMessage(String msg) {
        addMessage(null, FacesMessage.SEVERITY_WARN, msg);
    }

    /**
     * Add messages to faces context.
     */
    public static void addMessages(Collection<Message> messages) {
        // A null or empty collection is skipped. Null elements are skipped by addMessage(Message).
        if (CollectionUtils.isNotEmpty(messages)) {
            for (Message message : messages) {
                addMessage(message);
            }
        }
    }

    public static void addMessage(Message message) {
        if (message != null) {
            // Each of the four domain severities maps to the Faces severity of the same rank. Any
            // other value falls to default and queues nothing.
            switch (message.getSeverity()) {
                case INFO:
                    addMessage(FacesMessage.SEVERITY_INFO, message.getSummary(), message.getDetail());
                    break;
                case WARNING:
                    addMessage(FacesMessage.SEVERITY_WARN, message.getSummary(), message.getDetail());
                    break;
                case ERROR:
                    addMessage(FacesMessage.SEVERITY_ERROR, message.getSummary(), message.getDetail());
                    break;
                case FATAL:
                    addMessage(FacesMessage.SEVERITY_FATAL, message.getSummary(), message.getDetail());
                    break;
                default:
                    break;
            }
        }
    }

    public static boolean getHasValidationErrors() {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        // The result is true only when the highest queued severity is exactly ERROR. With no
        // messages the maximum is null and the result is false, and a FATAL maximum also yields
        // false.
        return FacesMessage.SEVERITY_ERROR.equals(facesContext.getMaximumSeverity());
    }

    /**
     * Create a Long value of a parameter of a property
     *
     * @param name the name of parameter
     * @return Long value of a parameter
     */
    public static Long getParameterLong(String name) {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        String value = facesContext.getExternalContext().getRequestParameterMap().get(name);
        // A missing or empty parameter yields null. Long.valueOf throws NumberFormatException on
        // text such as "12a", while "42" yields 42L.
        if (StringUtils.isNotEmpty(value)) {
            return Long.valueOf(value);
        }
        return null;
    }

    /**
     * Create a String value of a parameter of a property
     *
     * @param name the name of parameter
     * @return String value of a parameter
     */
    public static String getParameterString(String name) {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        String value = facesContext.getExternalContext().getRequestParameterMap().get(name);
        if (StringUtils.isNotEmpty(value)) {
            return value;
        }
        return null;
    }

    /**
     * Create a Boolean value of a parameter of a property
     *
     * @param name the name of parameter
     * @return Boolean value of a parameter
     */
    public static Boolean getParameterBoolean(String name) {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        String value = facesContext.getExternalContext().getRequestParameterMap().get(name);
        if (StringUtils.isNotEmpty(value)) {
            // Boolean.valueOf yields true only for "true" in any letter case, so "yes" or "1"
            // gives false. A missing or empty parameter gives null.
            return Boolean.valueOf(value);
        }
        return null;
    }

    /**
     * Gets the value of a request header
     *
     * @param name the header name
     * @return value of the header or new String
     */
    public static String getHeader(String name) {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        String param = facesContext.getExternalContext().getRequestHeaderMap().get(name);
        if (param != null) {
            return param;
        }
        // A missing header yields an empty string instead of null, so callers can use the result
        // without a null check.
        return new String();
    }

    /**
     * Create a message facing that use to display in client side.
     */
    private static void addMessage(String clientId, FacesMessage.Severity severity, String msg) {
        // The same text is used as both summary and detail.
        addMessage(clientId, severity, msg, msg);
    }

    /**
     * Add message facing to facesContext.
     */
    public static void addMessage(FacesMessage.Severity severity, String summary, String detail) {
        addMessage(null, severity, summary, detail);
    }

    /**
     * Add message facing to facesContext.
     */
    public static void addMessage(String clientId, FacesMessage.Severity severity, String summary, String detail) {
        // Passing a null clientId adds a global message.
        FacesContext facesContext = FacesContext.getCurrentInstance();
        FacesMessage facesMsg = new FacesMessage(severity, summary, detail);
        facesContext.addMessage(clientId, facesMsg);
    }

    public static OutcomeBuilder outcomeBuilder(String outcome) {
        return new DefaultOutcomeBuilder(outcome);
    }

    /**
     * Get a ManagedBean.
     */
    public static <T> T getManagedBean(final String beanName, final Class<T> clazz) {
        FacesContext fc = FacesContext.getCurrentInstance();
        ELContext elc = fc.getELContext();
        ExpressionFactory ef = fc.getApplication().getExpressionFactory();
        // Bare names are wrapped, so "userBean" becomes "#{userBean}". A string that already
        // starts with "#{" and ends with "}" is used as is, which allows full expressions such as
        // "#{a.b}".
        String valueExpressionString = beanName.startsWith("#{") && beanName.endsWith("}") ? beanName : "#{" + beanName + "}";
        ValueExpression ve = ef.createValueExpression(elc, valueExpressionString, clazz);
        // The cast is unchecked. A value of another type surfaces as ClassCastException where the
        // caller assigns it.
        return (T) ve.getValue(elc);
    }

    /**
     * Set a ValueExpression
     */
    public static void setValueExpression(String expression, Object value) {
        FacesContext fc = FacesContext.getCurrentInstance();
        ELContext elc = fc.getELContext();
        ExpressionFactory ef = fc.getApplication().getExpressionFactory();
        // The expression is always wrapped, so callers pass it without delimiters, for example
        // "bean.name", which becomes "#{bean.name}".
        ValueExpression ve = ef.createValueExpression(elc, "#{" + expression
                + "}", Object.class);
        ve.setValue(elc, value);
    }

    /**
     * Load themes.
     */
    public static String[] loadThemes() {
        Properties p = new Properties();
        List<String> result = new ArrayList<String>();
        try {
            ClassLoader classLoader = FacesUtils.class.getClassLoader();
            String resource = "rapiddeploy-theme-provider.properties";
            // getResources returns every copy of the descriptor on the classpath, so themes from
            // several jars are merged into one list.
            Enumeration<URL> e = classLoader.getResources(resource);

            while (e.hasMoreElements()) {
                URL url = e.nextElement();
                // The same Properties object is reused for each resource, so keys loaded from an
                // earlier resource are still present when a later one is read.
                p.load(url.openStream());

                String multipleThemeIds = p.getProperty("themeIdAll");
                if (multipleThemeIds != null) {
                    // The comma list is split without trimming. Duplicates are checked on the
                    // untrimmed ids, and trimming happens only when the array is built.
                    String[] themeIds = multipleThemeIds.split(",");
                    for (final String themeId : themeIds) {
                        if (!result.contains(themeId)) result.add(themeId);
                    }
                }

                // Numbered keys are read from 0 upward and stop at the first gap. With
                // theme.id.0=a, theme.id.1=b and theme.id.3=c, only a and b are collected.
                if (p.getProperty("theme.id." + 0) != null) {
                    int i = 0;
                    while (p.getProperty("theme.id." + i) != null) {
                        String singleThemeId = p.getProperty("theme.id." + i++);
                        if (!result.contains(singleThemeId)) result.add(singleThemeId);
                    }
                }
            }
        } catch (IOException ex) {
            // A read failure is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException("Cannot load theme descriptor resource[rapiddeploy-theme-provider.properties]", ex);
        }
        String[] resultArray = new String[result.size()];
        for (int i = 0; i < resultArray.length; i++) {
            // Trimming here turns an entry such as " b" taken from "a, b" into "b".
            resultArray[i] = result.get(i).trim();
        }
        return resultArray;
    }

    /**
     * Save faces facesMessages.
     */
    public static void saveFacesMessages() {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        FacesContext context = facesContext;
        Map<String, List<FacesMessage>> allFacesMessages = new HashMap<String, List<FacesMessage>>();
        // The iterator may return a null clientId for global messages. HashMap accepts a null key,
        // so global messages are saved too.
        Iterator<String> clientIds = context.getClientIdsWithMessages();
        while (clientIds.hasNext()) {
            String curMessageId = clientIds.next();
            List<FacesMessage> messages = new ArrayList<FacesMessage>();
            Iterator<FacesMessage> message = context.getMessages(curMessageId);
            while (message.hasNext()) {
                messages.add(message.next());
            }
            allFacesMessages.put(curMessageId, messages);
        }
        // Any map saved earlier under "facesMessages" is replaced, not merged.
        facesContext.getExternalContext().getSessionMap().put("facesMessages", allFacesMessages);
    }

    /**
     * Validate faces facesMessages.
     */
    public static void validateFacesMessages() {
        FacesContext context = FacesContext.getCurrentInstance();
        Iterator<String> clientIds = context.getClientIdsWithMessages();
        while (clientIds.hasNext()) {
            String curMessageId = clientIds.next();
            Iterator<FacesMessage> message = context.getMessages(curMessageId);
            while (message.hasNext()) {
                FacesMessage.Severity severity = message.next().getSeverity();
                //for highest severity
                if (severity.equals(FacesMessage.SEVERITY_ERROR) || severity.equals(FacesMessage.SEVERITY_FATAL)) {
                    context.validationFailed();
                    return;
                }
            }
        }
    }

    /**
     * Restore faces facesMessages.
     */
    public static void restoreFacesMessages() {
        FacesContext context = FacesContext.getCurrentInstance();
        // remove both reads and clears the session entry, so saved messages are re-added at most
        // once. This pairs with saveFacesMessages, which must run in an earlier request.
        Map<String, List<FacesMessage>> allFacesMessages = (Map<String, List<FacesMessage>>) FacesContext.getCurrentInstance().getExternalContext().getSessionMap().remove("facesMessages");
        if (allFacesMessages != null) {
            for (Map.Entry<String, List<FacesMessage>> entry : allFacesMessages.entrySet()) {
                String clientId = entry.getKey();
                for (FacesMessage message : entry.getValue()) {
                    context.addMessage(clientId, message);
                }
            }
        }
    }

    /**
     * Check messages are pending.
     */
    public static boolean hasPendingFacesMessages() {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        Iterator<String> clientIds = facesContext.getClientIdsWithMessages();
        // Global messages count too, since their null clientId is part of the iteration.
        return clientIds.hasNext();
    }

    /**
     * Converts the PF sort order type to Swing sort order type for an easier handling.
     *
     * @param sortOrder The PF sort order.
     * @return The Swing equivalent of the PF order type.
     */
    public static SortOrder convertToSwing(org.primefaces.model.SortOrder sortOrder) {
        // A null sortOrder throws NullPointerException here. Any value other than ASCENDING or
        // DESCENDING maps to UNSORTED.
        if (sortOrder.equals(org.primefaces.model.SortOrder.ASCENDING)) {
            return SortOrder.ASCENDING;
        } else if (sortOrder.equals(org.primefaces.model.SortOrder.DESCENDING)) {
            return SortOrder.DESCENDING;
        }
        return SortOrder.UNSORTED;
    }

    public static UIComponent findParent(final UIComponent uiComponent, final Class<?> clazz) {
        if (uiComponent == null || clazz == null) {
            return null;
        }
        // The search starts at the parent, so the component itself never matches even when it is
        // of the requested type.
        UIComponent parent = uiComponent.getParent();
        while (parent != null) {
            // isAssignableFrom also accepts subclasses and implementors of clazz. The nearest such
            // ancestor is returned.
            if (clazz.isAssignableFrom(parent.getClass())) {
                return parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    public static UIComponent findComponent(final String id) {
        FacesContext context = FacesContext.getCurrentInstance();

        UIViewRoot root = context.getViewRoot();
        // A one-element array holds the result because the anonymous callback can only capture
        // effectively final locals, yet it has to write the match.
        final UIComponent[] found = new UIComponent[1];

        // FullVisitContext visits every component in the view, not only those that are rendered.
        root.visitTree(new FullVisitContext(context), new VisitCallback() {
            @Override
            public VisitResult visit(VisitContext context, UIComponent component) {
                // The match uses the plain component id, not the full clientId. When several
                // components share an id, the first one visited wins, and COMPLETE stops the walk
                // there.
                if (component.getId().equals(id)) {
                    found[0] = component;
                    return VisitResult.COMPLETE;
                }
                return VisitResult.ACCEPT;
            }
        });

        // null when no component in the view has that id.
        return found[0];
    }

    public static String getApplicationUri() {
        try {
            FacesContext ctxt = FacesContext.getCurrentInstance();
            ExternalContext ext = ctxt.getExternalContext();
            URI uri = new URI(ext.getRequestScheme(), null, ext.getRequestServerName(), ext.getRequestServerPort(), ext.getRequestContextPath(), null, null);
            // toASCIIString percent-encodes any non-ASCII characters in the host or path.
            return uri.toASCIIString();
        } catch (URISyntaxException e) {
            // The checked URISyntaxException is wrapped in the unchecked FacesException.
            throw new FacesException(e);
        }
    }

    /**
     * Extracts the current request path info from the faces context.
     *
     * @return current request path info or new String
     */
    public static String getRequestPathInfo() {
        FacesContext ctxt = FacesContext.getCurrentInstance();
        // This is the only getter that tolerates a missing context; it falls back to an empty
        // string.
        if (ctxt != null) {
            ExternalContext ext = ctxt.getExternalContext();
            if (ext != null) {
                return ext.getRequestPathInfo();
            }
        }

        return new String();
    }

    /**
     * Extracts the current request URL from the faces context.
     *
     * @return current request URL or new String
     */
    public static String getRequestURL() {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        // Only servlet requests carry a full URL. Any other request type, such as a portlet
        // request, yields an empty string.
        if (facesContext.getExternalContext().getRequest() instanceof HttpServletRequest) {
            HttpServletRequest httpRequest = (HttpServletRequest) facesContext.getExternalContext().getRequest();
            return httpRequest.getRequestURL().toString();
        }

        return new String();
    }

    /**
     * Extracts the current request URI from the faces context.
     *
     * @return current request URI or new String
     */
    public static String getRequestURI() {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        // getRequestURI returns the path without scheme, host or query, for example
        // "/app/page.xhtml".
        if (facesContext.getExternalContext().getRequest() instanceof HttpServletRequest) {
            HttpServletRequest httpRequest = (HttpServletRequest) facesContext.getExternalContext().getRequest();
            return httpRequest.getRequestURI().toString();
        }

        return new String();
    }

    public static void putObjectsOnSession(final String key, final List<?> objs) {
        // A blank key or a null list is ignored silently rather than removing the existing entry.
        if (StringUtils.isNotBlank(key) && objs != null) {
            FacesContext facesContext = FacesContext.getCurrentInstance();
            facesContext.getExternalContext().getSessionMap().put(key, objs);
        }
    }

    public static List<?> getObjectsFromSession(final String key) {
        if (StringUtils.isNotBlank(key)) {
            FacesContext facesContext = FacesContext.getCurrentInstance();
            // The cast throws ClassCastException if the key holds something other than a List.
            return (List<?>) facesContext.getExternalContext().getSessionMap().get(key);
        }
        return null;
    }

    public static List<?> removeObjectsFromSession(final String key) {
        if (StringUtils.isNotBlank(key)) {
            FacesContext facesContext = FacesContext.getCurrentInstance();
            // remove returns the value previously stored under the key, or null when there was
            // none.
            return (List<?>) facesContext.getExternalContext().getSessionMap().remove(key);
        }
        return null;
    }

    public static void putObjectOnSession(final String key, final Object obj) {
        // A null obj is not stored, so this method cannot clear an entry. Use
        // removeObjectFromSession for that.
        if (StringUtils.isNotBlank(key) && obj != null) {
            FacesContext facesContext = FacesContext.getCurrentInstance();
            facesContext.getExternalContext().getSessionMap().put(key, obj);
        }
    }

    public static Object getObjectFromSession(final String key) {
        if (StringUtils.isNotBlank(key)) {
            FacesContext facesContext = FacesContext.getCurrentInstance();
            return facesContext.getExternalContext().getSessionMap().get(key);
        }
        return null;
    }

    public static Object removeObjectFromSession(final String key) {
        if (StringUtils.isNotBlank(key)) {
            FacesContext facesContext = FacesContext.getCurrentInstance();
            return facesContext.getExternalContext().getSessionMap().remove(key);
        }
        return null;
    }

    public static TimeZone getClientTz() {
        // The session value must be a String. NumberUtils.toInt turns a missing or non-numeric
        // value into 0, so DateHelper then receives an offset of 0.
        return DateHelper.getTimeZone(NumberUtils.toInt((String) FacesUtils.getObjectFromSession("tzOffSet")));
    }


}
