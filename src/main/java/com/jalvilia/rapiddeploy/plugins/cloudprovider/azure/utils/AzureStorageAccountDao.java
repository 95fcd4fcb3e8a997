/*
 * Copies a storage account's identity, region, primary service endpoints and access keys into
 * plain fields. The constructor reads the endpoints only when both the endpoint set and its
 * primary entry exist, and it loads each key into a name-to-value map. isBlobInStore then uses the
 * stored blob endpoint to decide, by comparing host names, whether a given blob URL points into
 * this account.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils;

import com.azure.resourcemanager.storage.models.StorageAccount;
import com.azure.resourcemanager.storage.models.StorageAccountKey;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

/**
 * A Storage Account Data Access Object to store frequently used attributes
 *
 */
public class AzureStorageAccountDao implements Serializable {

    private static final long serialVersionUID = 1409097930900334701L;
    private StorageAccount storageAccount;
    
    private String id;
    private String name;
    private String type;
    private String regionName;
    
    /**
     * Primary endpoint URLs for the blob, table, queue and file services; all four stay null when
     * the account reports no primary endpoints.
     */
    private String blob;
    private String table;
    private String queue;
    private String file;
    
    /**
     * Maps each key name to its key value; a later key with the same name overwrites an earlier
     * one.
     */
    private Map<String,String> keys = new HashMap<>();

    /**
     * Constructor
     */
    public AzureStorageAccountDao() {
        super();
    }
    
    /**
     * Constructor from SA
     * @param storageAccount    SA object
     */
    public AzureStorageAccountDao(StorageAccount storageAccount) {
        setStorageAccount(storageAccount);
        if (null != storageAccount) {
            setId(storageAccount.id());
            setName(storageAccount.name());
            setType(storageAccount.type());
            setRegionName(storageAccount.regionName());
            // Both levels are checked, so an account without endpoint data leaves all four URLs
            // null.
            if (null != storageAccount.endPoints() && null != storageAccount.endPoints().primary()) {
                setBlob(storageAccount.endPoints().primary().blob());
                setTable(storageAccount.endPoints().primary().table());
                setQueue(storageAccount.endPoints().primary().queue());
                setFile(storageAccount.endPoints().primary().file());
            }
            // A null or empty key list leaves the map empty.
            if (CollectionUtils.isNotEmpty(storageAccount.getKeys())) {
                for (StorageAccountKey key : storageAccount.getKeys()) {
                    getKeys().put(key.keyName(), key.value());
                }
            }
        }
    }
    
    public StorageAccount getStorageAccount() {
        return storageAccount;
    }

    public void setStorageAccount(StorageAccount storageAccount) {
        this.storageAccount = storageAccount;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }
    
    public String getBlob() {
        return blob;
    }

    public void setBlob(String blob) {
        this.blob = blob;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public Map<String, String> getKeys() {
        return keys;
    }

    public void setKeys(Map<String, String> keys) {
        this.keys = keys;
    }

    /**
     * Determines if the passed blob resides in this storage account
     * @param blob      The blob to determine if it resides here or not
     * @return  true if the Blob is within this storage account and false otherwise
     */
    public boolean isBlobInStore(String blob) {
        // If either value is missing, the result is false without any parsing.
        if (null != getBlob() && null != blob) {
            try {
                URI thisBlobUri = new URI(getBlob());
                URI blobUri = new URI(blob);
                return thisBlobUri.getHost().equals(blobUri.getHost());
            } catch (URISyntaxException e) {
                // A string that is not a valid URI counts as not being in this store.
                return false;
            }
        } else {
            return false;
        }
    }
    
    @Override
    public String toString() {
        try {
            // The id and the keys are left out of this text.
            return "[name=" +  name +  ",type=" + type + ",regionName=" + regionName + ",blob=" + blob + ",table=" + table + ",queue=" + queue + ",file=" + file + "]";
        } catch (Exception e) {
            return super.toString();
        }
    }
}
