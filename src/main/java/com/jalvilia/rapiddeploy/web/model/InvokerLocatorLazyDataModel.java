/*
 * Backs a lazy table of remoting locators gathered in memory from the transport plugins, not from
 * a database query. The plugins are loaded and initialized once, in the constructor. Each load
 * asks every plugin for its locators, rebuilds the list, filters it by the column filters, sorts
 * it, records the row count and returns one page. count reports the total from the most recent
 * load, and getRowData looks rows up in that same list.
 */
package com.jalvilia.rapiddeploy.web.model;

import com.jalvilia.rapiddeploy.domain.plugin.IPluginFunction;
import com.jalvilia.rapiddeploy.domain.plugin.IPluginTransport;
import com.jalvilia.rapiddeploy.domain.plugin.PluginType;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceFactory;
import com.jalvilia.rapiddeploy.utilities.bean.BeanAuditer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.remoting.InvokerLocator;
import org.primefaces.model.SortOrder;

public class InvokerLocatorLazyDataModel extends AbstractLazyDataModel<InvokerLocator> {

    /**
     * These column names are the only sort fields and filter keys acted on; any other key is
     * ignored by both sorting and filtering.
     */
    private static final String HOST = "host";
    private static final String PORT = "port";
    private static final String LOCATOR_URI = "locatorURI";
    private static final long serialVersionUID = 2226533268354798225L;
    private static final Log log = LogFactory.getLog(InvokerLocatorLazyDataModel.class);
    /**
     * Rebuilt on each load and read by getRowData. Both methods are synchronized on the model, so
     * a lookup never walks the list while load is refilling it.
     */
    private List<InvokerLocator> locators = new ArrayList<InvokerLocator>();
    private final List<IPluginFunction> plugins = new ArrayList<IPluginFunction>();
    
    /**
     * Constructor
     * @param dataModelId
     */
    public InvokerLocatorLazyDataModel(String dataModelId) {
        super(dataModelId);
        // Each transport-type plugin is initialized here and later cast to IPluginTransport in
        // load.
        for(final IPluginFunction plugin : PluginServiceFactory.createPluginService().getPluginsByType(PluginType.transport)) {
            plugin.init();
            if(log.isDebugEnabled()) {
                log.debug("Loaded plugin: " + plugin.getPluginName());
            }
            this.plugins.add(plugin);
        }
    }

    @Override
    public int count() {
        // Does no query of its own; the value reflects only what the last load found.
        return this.getRowCount();
    }

    @Override
    public synchronized List<InvokerLocator> load(final int first, final int pageSize) {
        // Cleared first so that locators from the previous load are not repeated.
        this.locators.clear();
        if (log.isDebugEnabled()) {
            log.debug("Loading the lazy data between " + Integer.toString(first) + " and " + Integer.toString(first + pageSize));
        }
        for(final IPluginFunction plugin : this.plugins) {
            final IPluginTransport transportPlugin = (IPluginTransport) plugin;
            // A plugin that returns null contributes nothing.
            if(transportPlugin.getAllLocators() != null) {
                this.locators.addAll(transportPlugin.getAllLocators());
            }
        }
        this.locators = filterLocators();
        // With no sort field chosen, the list is ordered by host.
        sortLocators((this.sortField != null ? this.sortField : HOST));
        final int dataSize = this.locators.size();
        
        // The total is taken after filtering, so the paginator counts only matching locators.
        this.setRowCount(dataSize);
        log.debug("Current Row Count: " + this.getRowCount());
        
        // Take 25 locators, first 20 and pageSize 10: subList(20, 30) throws, and the catch
        // returns entries 20 to 24. A first of 30 gives an empty page. With 8 locators and
        // pageSize 10, or with pageSize 0, the whole list is returned and first is ignored.
        if(pageSize > 0 && dataSize > pageSize) {
            try {
                return this.locators.subList(first, first + pageSize);
            }   
            catch(IndexOutOfBoundsException e) {
                return this.locators.subList(Math.min(first, dataSize), dataSize);
            }
        }
        else {
            return this.locators;

        }
    }
    
    private void sortLocators(final String sortField) {
        if(sortField != null) {
            if (log.isDebugEnabled()) {
                log.debug("sortField: " + sortField);
            }            
            Collections.sort(this.locators, new Comparator<InvokerLocator>() {

                @Override
                public int compare(InvokerLocator o1, InvokerLocator o2) {
                    // sortOrder is read at comparison time. If it is null or UNSORTED, every pair
                    // compares equal, and because Collections.sort is stable, the gathered order
                    // is kept.
                    if(sortOrder != null && !sortOrder.equals(SortOrder.UNSORTED)) {
                        int returnVal = 0;
                        // Host and URI compare case-insensitively by upper-casing; port compares
                        // numerically. Any other field yields 0 for every pair.
                        if (sortField.equals(HOST)) {
                            returnVal = o1.getHost().toUpperCase().compareTo(o2.getHost().toUpperCase());
                        }
                        else if (sortField.equals(PORT)) {
                            returnVal = (Integer.valueOf(o1.getPort())).compareTo(Integer.valueOf(o2.getPort()));
                        }
                        else if (sortField.equals(LOCATOR_URI)) {
                            returnVal = o1.getLocatorURI().toUpperCase().compareTo(o2.getLocatorURI().toUpperCase());
                        }
                        if(sortOrder.equals(SortOrder.ASCENDING)){
                            return returnVal;
                        }
                        else if(sortOrder.equals(SortOrder.DESCENDING)){
                            return -returnVal;
                        }
                        else {
                            return returnVal;
                        }
                    }
                    else {
                        return 0;
                    }
                }
            });  
        }
    }
    
    private List<InvokerLocator> filterLocators() {
        // A locator is kept only if it passes every filter whose key and value are both non-null.
        // The inner loop stops at the first failing filter.
        if(this.filters != null && !this.filters.isEmpty()) {
            List<InvokerLocator> filteredLocators = new ArrayList<InvokerLocator>();
            for(final InvokerLocator deplPack : this.locators) {
                boolean match = true; 
                for(final Iterator<Map.Entry<String, Object>> it = this.filters.entrySet().iterator(); it.hasNext();) { 
                    final Map.Entry<String, Object> element = it.next(); 
                    log.debug("filters key: " + element.getKey() + ", value " + element.getValue()); 
                    final String columnKey = element.getKey(); 
                    final Object filterValue = element.getValue();
                    if(columnKey != null && filterValue != null)
                    {
                        if(columnKey.equals(LOCATOR_URI)) {
                            // A locator with no URI passes the URI filter. Otherwise the filter
                            // text must appear anywhere in the URI, ignoring case.
                            if(deplPack.getLocatorURI() == null || deplPack.getLocatorURI().toLowerCase().contains(filterValue.toString().toLowerCase())) {
                                match = true; 
                            } else { 
                                match = false; 
                                break;
                            }         
                        }
                        else if(columnKey.equals(HOST)) {
                            if(deplPack.getHost() == null || deplPack.getHost().toLowerCase().contains(filterValue.toString().toLowerCase())) {
                                match = true; 
                            } else { 
                                match = false; 
                                break;
                            }          
                        }
                        else if(columnKey.equals(PORT)) {
                            // The port is matched as text, so the filter 80 keeps both port 80 and
                            // port 8080.
                            if((Integer.valueOf(deplPack.getPort())).toString().contains(filterValue.toString())) {
                                match = true; 
                            } else { 
                                match = false; 
                                break;
                            }       
                        }            
                    }
                }
                if(match) {
                    filteredLocators.add(deplPack);
                }
            }
            return filteredLocators;
        } else {
            // With no filters, the same list object is returned rather than a copy.
            return this.locators;
        }
    }
    
    @Override
    public String getRowKey(final InvokerLocator locator) {
        if(locator == null) {
            return null;
        } else {
            // The key is BeanAuditer's text form of the whole locator; getRowData recomputes it
            // for each row to find a match.
            return BeanAuditer.toString(locator);         
        }
    }

    @Override
    public synchronized InvokerLocator getRowData(final String rowKey) {
        // Only locators from the last load, after filtering, can be found. A key for a row dropped
        // since then returns null.
        if(this.locators != null && rowKey != null && !rowKey.trim().equals("null")){
            for(final InvokerLocator locator : this.locators) {
                if(this.getRowKey(locator).equals(rowKey)) {
                    return locator;
                }
            }
        }
        return null;
    }

}
