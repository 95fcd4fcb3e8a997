/*
 * Holds the web-form state for viewing and editing a dictionary of key/value entries, leaving
 * storage, value lookup, masking, scope and permissions to subclasses. The entry list feeds a
 * paged entry model that is built lazily and rebuilt whenever the list or model is replaced.
 * Per-entry resource models are cached in a map that is cleared at the same time. Selecting an
 * entry copies its fields into separate form fields that the page binds to. Action events carry
 * "mode" and "entry" component attributes that route to edit, copy or delete handlers. Validators,
 * escape/unescape actions and row-toggle tracking work on that same selected state.
 */
package com.jalvilia.rapiddeploy.web.managedbean;

import com.jalvilia.rapiddeploy.domain.deploy.DeploymentComponent;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvEntry;
import com.jalvilia.rapiddeploy.domain.task.xjc.MvParam;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.DictionaryEntry;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.EntryResource;
import com.jalvilia.rapiddeploy.domain.xml.dictionary.EntryType;
import com.jalvilia.rapiddeploy.utilities.config.PropertyCache;
import com.jalvilia.rapiddeploy.web.managedbean.AbstractBackingBean.MODE;
import com.jalvilia.rapiddeploy.web.model.ArrayListLazyDataModel;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.component.UIComponent;
import jakarta.faces.component.UIInput;
import jakarta.faces.context.FacesContext;
import jakarta.faces.event.ActionEvent;
import jakarta.faces.model.SelectItem;
import jakarta.faces.validator.ValidatorException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.text.StringEscapeUtils;
import org.primefaces.event.ToggleEvent;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.Visibility;

public abstract class DictionaryBean implements Serializable {

    /**
     * Each scope label is followed by its display colour as a hex string; both are protected so
     * subclass getScopeValue and getScopeColour implementations can return them.
     */
    protected static final String SCOPE_RESOURCE_VALUE = "RESOURCE";
    protected static final String SCOPE_RESOURCE_COLOR = "#BAAD28";
    protected static final String SCOPE_PROJECT_VALUE = "PROJECT";
    protected static final String SCOPE_PROJECT_COLOR = "#1E3B83";
    protected static final String SCOPE_EMPTY_VALUE = "EMPTY";
    protected static final String SCOPE_EMPTY_COLOR = "#C5191A";
    protected static final String SCOPE_TARGET_VALUE = "TARGET";
    protected static final String SCOPE_TARGET_COLOR = "#39870A";

    protected static final String RESOURCE_MODE = "resource";
    protected static final String TARGET_MODE = "target";
    protected static final String PROJECT_MODE = "project";

    /**
     * Wraps one EntryResource for display and derives the server, environment and application
     * names from the resource id through the static parse methods of those domain types.
     */
    public static class DictionaryResource implements Serializable {

        private static final long serialVersionUID = -4493260353727835129L;
        /**
         * Final and checked in the constructor, so every getter below can dereference it without a
         * null check.
         */
        private final EntryResource resource;

        public DictionaryResource(EntryResource resource) {
            if (resource == null) {
                throw new IllegalArgumentException("EntryResource object is NULL.");
            }
            this.resource = resource;
        }

        public EntryResource getResource() {
            return resource;
        }

        public String getServerName() {
            return Server.parseDisplayName(resource.getId());
        }

        public String getEnvironmentName() {
            return Environment.parseName(resource.getId());
        }

        public String getApplicationName() {
            return DeploymentComponent.parseName(resource.getId());
        }
    }

    private static final Log log = LogFactory.getLog(DictionaryBean.class);
    private static final long serialVersionUID = 5552566046720875062L;

    /**
     * Never null through the setter: a null argument becomes a fresh empty list. It is both the
     * source of the entry model and the list that validateEntryKey scans for duplicate keys.
     */
    private Collection<DictionaryEntry> selectedEntryList = new ArrayList<>();
    /**
     * One resource model per entry, keyed by DictionaryEntry equality and hashing. Cleared
     * whenever the entry model is replaced, so cached models never outlive the rows they were
     * built for.
     */
    private Map<DictionaryEntry, LazyDataModel<DictionaryResource>> lazyResourceModelMap = new HashMap<>();

    /**
     * Null means "rebuild on next access" in getLazyEntryModel.
     */
    private LazyDataModel<DictionaryEntry> lazyEntryModel = null;
    private DictionaryEntry selectedEntry;
    /**
     * Multi-row selection consumed by dispatchEntriesActionListener, which sets it back to null
     * once every entry has been dispatched.
     */
    private DictionaryEntry[] selectedEntries;

    /**
     * Entries whose detail rows are open, maintained by onRowToggle; reset leaves this set as it
     * is.
     */
    private final Set<DictionaryEntry> expandedRows = new HashSet<>();
    /**
     * Starts as EDIT; onAddEntryActionListener switches it to CREATE, and selectionEntryAction
     * sets it from the event's "mode" attribute. validateEntryKey reads it.
     */
    private MODE selectedEntryMode = MODE.EDIT;
    private String selectedPropKey;
    private String selectedPropValue;
    private String selectedPropExternalValue;
    private EntryType selectedPropType = EntryType.STRING;
    private boolean selectedPropEncrypted;
    private boolean selectedPropExternal;
    /**
     * Both the password field and its confirmation field are filled with the same masked value
     * when an entry is selected, so they start out identical.
     */
    private String selectedPwdValue;
    private String selectedConfValue;
    /**
     * One of "csv", "html", "java", "js" or "xml", matched case-insensitively by the escape
     * actions; any other or blank value makes them do nothing. Each selection sets it to an empty
     * string.
     */
    private String selectedEscapeType = null;
    private String selectedHelpText;
    private EntryResource selectedResource = null;
    private MvParam selectedTaskParameter;
    private MvEntry selectedTaskEntry;

    /**
     * Clears the resource cache, then nulls the entry model and the list;
     * setSelectedEntryList(null) installs an empty list and nulls the model again. The selected
     * entry, selected resource and expanded rows are not touched here.
     */
    public void reset() {
        getLazyResourceModelMap().clear();
        setLazyEntryModel(null);
        setSelectedEntryList(null);
        setSelectedEntries(null);
        setSelectedEntryMode(MODE.EDIT);
        setSelectedPropKey(null);
        setSelectedPropValue(null);
        setSelectedPropExternalValue(null);
        setSelectedPropType(EntryType.STRING);
        setSelectedPropEncrypted(false);
        setSelectedPropExternal(false);
        setSelectedPwdValue(null);
        setSelectedConfValue(null);
        setSelectedEscapeType(null);
        setSelectedHelpText(null);
        setSelectedTaskParameter(null);
        setSelectedTaskEntry(null);
    }

    /**
     * Replacing the entry model always drops the cached resource models as well, because they
     * belong to the rows of the previous model.
     */
    public void setLazyEntryModel(LazyDataModel<DictionaryEntry> lazyEntryModel) {
        this.lazyEntryModel = lazyEntryModel;
        getLazyResourceModelMap().clear();
    }

    /**
     * Built on first access. For example, setSelectedEntryList(list) nulls the model, and the next
     * call here wraps that list under getEntriesDataModelId(). The single-argument branch applies
     * only when getSelectedEntryList() returns null.
     */
    public LazyDataModel<DictionaryEntry> getLazyEntryModel() {
        if (this.lazyEntryModel == null) {
            if (getSelectedEntryList() == null) {
                this.lazyEntryModel = new ArrayListLazyDataModel<>(getEntriesDataModelId());
            } else {
                this.lazyEntryModel = new ArrayListLazyDataModel<>(getEntriesDataModelId(), getSelectedEntryList());
            }
        }
        return this.lazyEntryModel;
    }

    /**
     * Exposed to subclasses so their getLazyResourceModel can store and reuse one model per entry.
     */
    protected Map<DictionaryEntry, LazyDataModel<DictionaryResource>> getLazyResourceModelMap() {
        return this.lazyResourceModelMap;
    }

    public abstract LazyDataModel<DictionaryResource> getLazyResourceModel(DictionaryEntry entry);

    protected abstract String getEntriesDataModelId();

    protected abstract String getResourcesDataModelId();

    /**
     * Substituting an empty list keeps getSelectedEntryList non-null. Nulling the model afterwards
     * forces the next getLazyEntryModel call to wrap the new list, and it also empties the
     * resource cache.
     */
    public void setSelectedEntryList(Collection<DictionaryEntry> selectedEntryList) {
        if (selectedEntryList != null) {
            this.selectedEntryList = selectedEntryList;
        } else {
            this.selectedEntryList = new ArrayList<>();
        }
        setLazyEntryModel(null);
    }

    public Collection<DictionaryEntry> getSelectedEntryList() {
        return selectedEntryList;
    }

    /**
     * Copies the entry into the editable form fields through the subclass's getEntryValue and
     * getMaskedValue. A null entry blanks them instead: strings become "", the external value and
     * help text become null (so isExternalEntry turns false) and the type goes back to STRING. The
     * escape type is cleared in both cases, and the entry itself is stored last.
     */
    public void setSelectedEntry(DictionaryEntry selectedEntry) {

        if (selectedEntry == null) {
            setSelectedPropKey("");
            setSelectedPropValue("");
            setSelectedPropExternalValue(null);
            setSelectedPwdValue("");
            setSelectedConfValue("");
            setSelectedPropType(EntryType.STRING);
            setSelectedPropEncrypted(false);
            setSelectedPropExternal(false);
            setSelectedHelpText(null);
        } else {
            setSelectedPropKey(selectedEntry.getKey());
            setSelectedPropValue(getEntryValue(selectedEntry));
            setSelectedPropExternalValue(selectedEntry.getExternalValue());
            setSelectedPwdValue(getMaskedValue(selectedEntry));
            setSelectedConfValue(getMaskedValue(selectedEntry));
            setSelectedPropType(selectedEntry.getType());
            setSelectedPropEncrypted(selectedEntry.isEncrypted());
            setSelectedPropExternal(selectedEntry.isExternal());
            setSelectedHelpText(selectedEntry.getHelpText());

        }

        setSelectedEscapeType("");

        this.selectedEntry = selectedEntry;
    }

    public DictionaryEntry getSelectedEntry() {
        return selectedEntry;
    }

    /**
     * @param selectedEntryMode the selectedEntryMode to set
     */
    public void setSelectedEntryMode(MODE selectedEntryMode) {
        this.selectedEntryMode = selectedEntryMode;
    }

    /**
     * @return the selectedEntries
     */
    public DictionaryEntry[] getSelectedEntries() {
        return selectedEntries;
    }

    /**
     * @param selectedEntries the selectedEntries to set
     */
    public void setSelectedEntries(DictionaryEntry[] selectedEntries) {
        this.selectedEntries = selectedEntries;
    }

    public MODE getSelectedEntryMode() {
        return selectedEntryMode;
    }

    public String getSelectedPropKey() {
        return selectedPropKey;
    }

    public void setSelectedPropKey(String selectedPropKey) {
        this.selectedPropKey = selectedPropKey;
    }

    public String getSelectedPropValue() {
        return selectedPropValue;
    }

    public void setSelectedPropValue(String propValue) {
        this.selectedPropValue = propValue;
    }

    /**
     * @return the selectedPropExternalValue
     */
    public String getSelectedPropExternalValue() {
        return selectedPropExternalValue;
    }

    /**
     * @param selectedPropExternalValue the selectedPropExternalValue to set
     */
    public void setSelectedPropExternalValue(String selectedPropExternalValue) {
        this.selectedPropExternalValue = selectedPropExternalValue;
    }

    public EntryType getSelectedPropType() {
        return selectedPropType;
    }

    public void setSelectedPropType(EntryType selectedPropType) {
        this.selectedPropType = selectedPropType;
    }

    /**
     * @return the selectedPropEncrypted
     */
    public boolean isSelectedPropEncrypted() {
        return selectedPropEncrypted;
    }

    /**
     * @param selectedPropEncrypted the selectedPropEncrypted to set
     */
    public void setSelectedPropEncrypted(boolean selectedPropEncrypted) {
        this.selectedPropEncrypted = selectedPropEncrypted;
    }

    /**
     * @return the selectedPropExternal
     */
    public boolean isSelectedPropExternal() {
        return selectedPropExternal;
    }

    /**
     * @param selectedPropExternal the selectedPropExternal to set
     */
    public void setSelectedPropExternal(boolean selectedPropExternal) {
        this.selectedPropExternal = selectedPropExternal;
    }

    /**
     * True whenever an external value is present, even an empty string. It ignores the
     * selectedPropExternal flag, which is set independently.
     */
    public boolean isExternalEntry() {
        if (getSelectedPropExternalValue() != null) {
            return true;
        }
        return false;
    }

    public String getSelectedPwdValue() {
        return selectedPwdValue;
    }

    public void setSelectedPwdValue(String pwdValue) {
        this.selectedPwdValue = pwdValue;
    }

    public String getSelectedConfValue() {
        return selectedConfValue;
    }

    public void setSelectedConfValue(String confValue) {
        this.selectedConfValue = confValue;
    }

    /**
     * @param selectedEscapeType the selectedEscapeType to set
     */
    public void setSelectedEscapeType(String selectedEscapeType) {
        this.selectedEscapeType = selectedEscapeType;
    }

    public String getSelectedEscapeType() {
        return selectedEscapeType;
    }

    /**
     * @return the selectedHelpText
     */
    public String getSelectedHelpText() {
        return selectedHelpText;
    }

    /**
     * @param selectedHelpText the selectedHelpText to set
     */
    public void setSelectedHelpText(String selectedHelpText) {
        this.selectedHelpText = selectedHelpText;
    }

    /**
     * @return the selectedResource
     */
    public EntryResource getSelectedResource() {
        return selectedResource;
    }

    /**
     * @param selectedResource the selectedResource to set
     */
    public void setSelectedResource(EntryResource selectedResource) {
        this.selectedResource = selectedResource;
    }

    /**
     * Switches to CREATE before selecting a fresh entry, so validateEntryKey runs its full checks
     * on the new key. The form is filled through setSelectedEntry from the new object's own
     * fields.
     */
    public void onAddEntryActionListener(ActionEvent event) {
        setSelectedEntryMode(MODE.CREATE);
        setSelectedEntry(new DictionaryEntry());
    }

    public abstract void saveEntryActionListener(ActionEvent event);

    public abstract void copyEntryActionListener(ActionEvent event);

    public abstract void deleteEntryActionListener(ActionEvent event);

    /**
     * Dispatch actions to the different listeners
     *
     * @param event the action event
     */
    public void dispatchEntryActionListener(ActionEvent event) {
        // Routes on the "mode" attribute compared with the MODE constants' toString. EDIT defers
        // to selectionEntryAction. CREATE with an "entry" selects that entry and calls
        // copyEntryActionListener, so creating from an existing entry means copying it. DELETE
        // selects the entry and calls deleteEntryActionListener. A missing mode, an unrecognised
        // mode, or a missing entry for CREATE or DELETE does nothing, and neither CREATE nor
        // DELETE changes selectedEntryMode.
        String mode = (String) event.getComponent().getAttributes().get("mode");
        if (mode != null) {
            if (MODE.EDIT.toString().equals(mode)) {
                selectionEntryAction(event);
            } else if (MODE.CREATE.toString().equals(mode)) {
                DictionaryEntry entry = (DictionaryEntry) event.getComponent().getAttributes().get("entry");
                if (entry != null) {
                    setSelectedEntry(entry);
                    copyEntryActionListener(event);
                }
            } else if (MODE.DELETE.toString().equals(mode)) {
                DictionaryEntry entry = (DictionaryEntry) event.getComponent().getAttributes().get("entry");
                if (entry != null) {
                    setSelectedEntry(entry);
                    deleteEntryActionListener(event);
                }
            }
        }
    }

    /**
     * Dispatch actions for multiple entries to the different listeners
     *
     * @param event the action event
     */
    public void dispatchEntriesActionListener(ActionEvent event) {

        // Reuses the single-entry dispatcher by writing each selected entry into the component's
        // "entry" attribute before each call, keeping the same "mode". For example, three entries
        // in DELETE mode trigger three select-then-delete calls, and afterwards both the selection
        // and the attribute are left on the third entry. A null or empty selection skips
        // everything, including the reset.
        if (!ArrayUtils.isEmpty(getSelectedEntries())) {
            for (DictionaryEntry selectedEntry : getSelectedEntries()) {
                event.getComponent().getAttributes().put("entry", selectedEntry);
                dispatchEntryActionListener(event);
            }
            setSelectedEntries(null);
        }
    }

    /**
     * Both attributes are optional and applied independently. A mode string that is not a MODE
     * constant name makes Enum.valueOf throw IllegalArgumentException.
     */
    public void selectionEntryAction(ActionEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("selectionEntryAction");
        }
        DictionaryEntry entry = (DictionaryEntry) event.getComponent().getAttributes().get("entry");
        if (entry != null) {
            setSelectedEntry(entry);
        }

        String mode = (String) event.getComponent().getAttributes().get("mode");
        if (mode != null) {
            setSelectedEntryMode(Enum.valueOf(MODE.class, mode));
        }
    }

    /**
     * Checks run in order: blank, unchanged, length, start delimiter, end delimiter, duplicate.
     * Components that are not UIInput are accepted without checks.
     */
    public void validateEntryKey(FacesContext context, UIComponent component, Object value) throws ValidatorException {
        if (component instanceof UIInput inputText) {
            if (log.isDebugEnabled()) {
                log.debug("validateEntryKey");
                log.debug("Old value:" + inputText.getValue());
                log.debug("New value:" + value);
            }
            if (value == null || StringUtils.isBlank(value.toString())) {
                throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR,
                        "Dictionary Entry Key",
                        "ERROR: DictionaryEntry Key is required!"));
            } else {

                // Outside CREATE, a key equal to the component's current value is accepted at
                // once; otherwise the duplicate scan below would find the entry's own key.
                // Example: editing "${a}" and resubmitting "${a}" returns here, while the same
                // value in CREATE mode goes on and fails if the list holds it. A null old value
                // compares as the text "null".
                if (!getSelectedEntryMode().equals(MODE.CREATE) && Strings.CS.equals(String.valueOf(inputText.getValue()), value.toString())) {
                    return;
                }

                if (StringUtils.length(value.toString()) > 1000) {
                    throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR,
                            "Dictionary Entry Key",
                            "ERROR: Key Length greater than 1000."));
                }

                // Delimiters are read from PropertyCache on every validation, so configuration
                // changes apply without rebuilding the bean.
                String startDelimiter = PropertyCache.getProperty("data.dictionary.delim.start");
                String endDelimiter = PropertyCache.getProperty("data.dictionary.delim.end");

                if (!value.toString().startsWith(startDelimiter)) {
                    throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR,
                            "Dictionary Entry Key",
                            "ERROR: Key does not start with " + startDelimiter));
                }

                if (!value.toString().endsWith(endDelimiter)) {
                    throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR,
                            "Dictionary Entry Key",
                            "ERROR: Key does not ends with " + endDelimiter));
                }

                if (CollectionUtils.isNotEmpty(getSelectedEntryList())) {
                    for (DictionaryEntry entry : getSelectedEntryList()) {
                        // Exact, case-sensitive match of each stored key against the submitted
                        // value.
                        if (entry.getKey().equals(value)) {
                            throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                    "Dictionary Entry Key",
                                    "Key already exists in dictionary."));
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks the value against the selected entry's stored type, not the selectedPropType form
     * field. No selected entry, a blank value, or a type with no branch below means no check.
     */
    public void validateEntryValue(FacesContext context, UIComponent component, Object value) throws ValidatorException {
        if (component instanceof UIInput inputText) {
            if (log.isDebugEnabled()) {
                log.debug("validateEntryValue");
                log.debug("Old value:" + inputText.getValue());
                log.debug("New value:" + value);
            }

            if (getSelectedEntry() == null) {
                return;
            }

            // On each failure below, the submitted value is replaced with the component's current
            // value so the field shows the previous value alongside the error.
            if (value == null || StringUtils.isBlank(value.toString())) { // The Entry Value is not required.
                return;
            } else {
                if (getSelectedEntry().getType().equals(EntryType.STRING)) {

                    if (StringUtils.length(value.toString()) > 10000) {
                        inputText.setSubmittedValue(inputText.getValue());
                        throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                "Dictionary DictionaryEntry Value",
                                "ERROR: Value Length greater than 10000."));
                    }

                } else if (getSelectedEntry().getType().equals(EntryType.INTEGER)) {
                    try {
                        // Example: "2147483648" fails here because it overflows int, though the
                        // LONG branch would accept it; "12a" fails both.
                        Integer.parseInt(value.toString());
                    } catch (NumberFormatException e) {
                        inputText.setSubmittedValue(inputText.getValue());
                        throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                "Dictionary DictionaryEntry Value",
                                "ERROR: Invalid value format."));
                    }
                } else if (getSelectedEntry().getType().equals(EntryType.LONG)) {
                    try {
                        Long.parseLong(value.toString());
                    } catch (NumberFormatException e) {
                        inputText.setSubmittedValue(inputText.getValue());
                        throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                "Dictionary DictionaryEntry Value",
                                "ERROR: Invalid value format."));
                    }
                } else if (getSelectedEntry().getType().equals(EntryType.DOUBLE)) {
                    try {
                        Double.parseDouble(value.toString());
                    } catch (NumberFormatException e) {
                        inputText.setSubmittedValue(inputText.getValue());
                        throw new ValidatorException(new FacesMessage(FacesMessage.SEVERITY_ERROR,
                                "Dictionary DictionaryEntry Value",
                                "ERROR: Invalid value format."));
                    }
                }
            }
        }
    }


    /**
     * One option per EntryType constant in declaration order, with the constant as the value and
     * its name as the label.
     */
    public SelectItem[] getAllEntryTypes() {

        if (log.isDebugEnabled()) {
            log.debug("getAllEntryTypes");
        }

        List<SelectItem> items = new ArrayList<>();

        for (EntryType type : EntryType.values()) {
            items.add(new SelectItem(type, type.name()));
        }

        return items.toArray(new SelectItem[items.size()]);
    }

    /**
     * Rewrites selectedPropValue in place according to selectedEscapeType, reversing the matching
     * escape in onEscapeValueAction. XML uses unescapeXml here, while the escape action uses
     * escapeXml11.
     */
    public void onUnescapeValueAction(ActionEvent event) {

        if (log.isDebugEnabled()) {
            log.debug("onUnescapeValueAction");
        }

        String escapeType = getSelectedEscapeType();

        if (StringUtils.isNotBlank(escapeType)) {

            if (escapeType.equalsIgnoreCase("csv")) {
                setSelectedPropValue(StringEscapeUtils.unescapeCsv(getSelectedPropValue()));

            } else if (escapeType.equalsIgnoreCase("html")) {
                setSelectedPropValue(StringEscapeUtils.unescapeHtml4(getSelectedPropValue()));

            } else if (escapeType.equalsIgnoreCase("java")) {
                setSelectedPropValue(StringEscapeUtils.unescapeJava(getSelectedPropValue()));

            } else if (escapeType.equalsIgnoreCase("js")) {
                setSelectedPropValue(StringEscapeUtils.unescapeEcmaScript(getSelectedPropValue()));

            } else if (escapeType.equalsIgnoreCase("xml")) {
                setSelectedPropValue(StringEscapeUtils.unescapeXml(getSelectedPropValue()));
            }
        }
    }

    /**
     * Example: with escape type "html", the value a<b becomes a&lt;b. Pressing unescape with the
     * same type turns it back into a<b.
     */
    public void onEscapeValueAction(ActionEvent event) {

        if (log.isDebugEnabled()) {
            log.debug("onEscapeValueAction");
        }

        String escapeType = getSelectedEscapeType();

        if (StringUtils.isNotBlank(escapeType)) {

            if (escapeType.equalsIgnoreCase("csv")) {
                setSelectedPropValue(StringEscapeUtils.escapeCsv(getSelectedPropValue()));

            } else if (escapeType.equalsIgnoreCase("html")) {
                setSelectedPropValue(StringEscapeUtils.escapeHtml4(getSelectedPropValue()));

            } else if (escapeType.equalsIgnoreCase("java")) {
                setSelectedPropValue(StringEscapeUtils.escapeJava(getSelectedPropValue()));

            } else if (escapeType.equalsIgnoreCase("js")) {
                setSelectedPropValue(StringEscapeUtils.escapeEcmaScript(getSelectedPropValue()));

            } else if (escapeType.equalsIgnoreCase("xml")) {
                setSelectedPropValue(StringEscapeUtils.escapeXml11(getSelectedPropValue()));
            }
        }
    }

    /**
     * Ignores null events and data that is not a DictionaryEntry. VISIBLE adds the entry and any
     * other visibility removes it, so repeated toggles leave it in the set at most once.
     */
    public void onRowToggle(ToggleEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("onRowToggle");
        }

        if (event != null && event.getData() instanceof DictionaryEntry) {
            if (event.getVisibility().equals(Visibility.VISIBLE)) {
                expandedRows.add((DictionaryEntry) event.getData());
            } else {
                expandedRows.remove((DictionaryEntry) event.getData());
            }
        }
    }

    /**
     * Membership relies on DictionaryEntry equals and hashCode, the same as the set in
     * onRowToggle.
     */
    public boolean isRowExpanded(DictionaryEntry entry) {
        if (log.isDebugEnabled()) {
            log.debug("isRowExpanded");
        }
        if (CollectionUtils.isNotEmpty(expandedRows)) {
            return expandedRows.contains(entry);
        }
        return false;
    }

    public abstract String getEntryValue(DictionaryEntry entry);

    public abstract String getMaskedValue(DictionaryEntry entry);

    public abstract String getScopeValue(DictionaryEntry entry);

    /**
     * The resource-aware overload defaults to the entry-level scope and ignores the resource;
     * subclasses can override it to give a per-resource scope.
     */
    public String getScopeValue(DictionaryEntry entry, EntryResource resource) {
        return getScopeValue(entry);
    }

    public abstract String getScopeColour(DictionaryEntry entry);

    /**
     * Falls back to the entry-level colour in the same way as getScopeValue.
     */
    public String getScopeColour(DictionaryEntry entry, EntryResource resource) {
        return getScopeColour(entry);
    }

    /**
     * Password entries always show eight asterisks, whatever their length or content; other
     * entries show the subclass's getEntryValue. A null entry gives null.
     */
    public String getDisplayValue(DictionaryEntry entry) {
        if (entry != null) {
            if (entry.isPassword()) {
                return "********";
            }
            return getEntryValue(entry);
        }
        return null;
    }

    /**
     * Shows the resource's own value rather than the entry's, with the same password masking. For
     * a non-password entry the resource must be non-null, because it is dereferenced without a
     * check.
     */
    public String getDisplayValue(DictionaryEntry entry, EntryResource resource) {
        if (entry != null) {
            if (entry.isPassword()) {
                return "********";
            }
            return resource.getValue();
        }
        return null;
    }

    /**
     * @param selectedTaskParameter the selectedTaskParameter to set
     */
    public void setSelectedTaskParameter(MvParam selectedTaskParameter) {
        this.selectedTaskParameter = selectedTaskParameter;
    }

    /**
     * @return the selectedTaskParameter
     */
    public MvParam getSelectedTaskParameter() {
        return selectedTaskParameter;
    }

    /**
     * @param selectedTaskEntry the selectedTaskEntry to set
     */
    public void setSelectedTaskEntry(MvEntry selectedTaskEntry) {
        this.selectedTaskEntry = selectedTaskEntry;
    }

    /**
     * @return the selectedTaskEntry
     */
    public MvEntry getSelectedTaskEntry() {
        return selectedTaskEntry;
    }

    /**
     * Denies by default; subclasses override this to allow per-resource editing.
     */
    public boolean canEditResource(DictionaryEntry entry, EntryResource resource) {
        return false;
    }

    /**
     * Subclasses decide per entry; this class has no default for it.
     */
    public abstract boolean canDeleteEntry(DictionaryEntry entry);

    /**
     * Denies by default in the same way as canEditResource.
     */
    public boolean canDeleteResource(DictionaryEntry entry, EntryResource resource) {
        return false;
    }

    public abstract String getEditionMode();
}
