/*
 * Holds, as a plain bean, the Azure credentials (profile, subscription, application, directory and
 * secret key), the name of an instance, the settings that describe a new instance to create, and
 * two Boolean flags. Each field is reached only through its getter and setter pair. There is no
 * validation and no default, so every field starts as null and stays null until it is set. The
 * class is marked for JAXB binding and Java serialization, so the accessor names define the
 * exchanged property names and the field set defines the serialized form.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * With JAXB's default public-member access, the private fields are bound through their public
 * getter and setter pairs, and the root element name comes from the class name, giving
 * azureDomain; renaming an accessor pair renames the XML property.
 */
@XmlRootElement
public class AzureDomain implements Cloneable, Serializable {

    /**
     * Kept fixed so that serialized instances stay readable after unrelated edits; changing this
     * value makes instances serialized earlier fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -8310614428235342246L;
    /**
     * These five credential fields have the same names as the scope keys that AbstractAzureTask
     * reads in initCredentialAttributes.
     */
    private String azureProfile;
    private String subscriptionId;
    private String applicationId;
    private String directoryId;
    private String secretKey;
    private String instanceName;
    private String newInstanceName;
    private String newInstanceLocation;
    private String newInstanceSize;
    private String newInstanceStorage;
    private String newInstanceResourceGroup;
    private String newInstanceSecurityGroup;
    private String newInstanceSecurityType;
    /**
     * Publisher, offer and SKU are kept as three separate strings, like the three-part publisher,
     * offer and SKU identifier that the gallery image task compares field by field.
     */
    private String newInstancePublisher;
    private String newInstanceOffer;
    private String newInstanceSKU;
    /**
     * Gallery name, gallery image and image version are three independent strings, and nothing
     * here checks that they are set together.
     */
    private String newInstanceGalleryName;
    private String newInstanceGalleryImage;
    private String newInstanceImageVersion;
    private String newInstanceCustomImageVersion;
    private String newInstanceUser;
    private String newInstancePassword;
    private String newInstanceSshPublicKeyName;
    /**
     * Both flags are Boolean wrappers, so each can be null as well as true or false; a caller that
     * unboxes getStartInstance or getCreateInstance into a boolean gets a NullPointerException
     * while the flag is unset.
     */
    private Boolean startInstance;
    private Boolean createInstance;

    public Boolean getStartInstance() {
        return startInstance;
    }

    public void setStartInstance(Boolean startInstance) {
        this.startInstance = startInstance;
    }

    public Boolean getCreateInstance() {
        return createInstance;
    }

    public void setCreateInstance(Boolean createInstance) {
        this.createInstance = createInstance;
    }

    public String getAzureProfile() {
        return azureProfile;
    }

    public void setAzureProfile(String azureProfile) {
        this.azureProfile = azureProfile;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getDirectoryId() {
        return directoryId;
    }

    public void setDirectoryId(String directoryId) {
        this.directoryId = directoryId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getNewInstanceName() {
        return newInstanceName;
    }

    public void setNewInstanceName(String newInstanceName) {
        this.newInstanceName = newInstanceName;
    }

    public String getNewInstanceLocation() {
        return newInstanceLocation;
    }

    public void setNewInstanceLocation(String newInstanceLocation) {
        this.newInstanceLocation = newInstanceLocation;
    }

    public String getNewInstanceSize() {
        return newInstanceSize;
    }

    public void setNewInstanceSize(String newInstanceSize) {
        this.newInstanceSize = newInstanceSize;
    }

    public String getNewInstanceStorage() {
        return newInstanceStorage;
    }

    public void setNewInstanceStorage(String newInstanceStorage) {
        this.newInstanceStorage = newInstanceStorage;
    }

    public String getNewInstanceResourceGroup() {
        return newInstanceResourceGroup;
    }

    public void setNewInstanceResourceGroup(String newInstanceResourceGroup) {
        this.newInstanceResourceGroup = newInstanceResourceGroup;
    }

    public String getNewInstanceSecurityGroup() {
        return newInstanceSecurityGroup;
    }

    public void setNewInstanceSecurityGroup(String newInstanceSecurityGroup) {
        this.newInstanceSecurityGroup = newInstanceSecurityGroup;
    }

    public String getNewInstanceSecurityType() {
        return newInstanceSecurityType;
    }

    public void setNewInstanceSecurityType(String newInstanceSecurityType) {
        this.newInstanceSecurityType = newInstanceSecurityType;
    }

    public String getNewInstancePublisher() {
        return newInstancePublisher;
    }

    public void setNewInstancePublisher(String newInstancePublisher) {
        this.newInstancePublisher = newInstancePublisher;
    }

    public String getNewInstanceOffer() {
        return newInstanceOffer;
    }

    public void setNewInstanceOffer(String newInstanceOffer) {
        this.newInstanceOffer = newInstanceOffer;
    }

    public String getNewInstanceSKU() {
        return newInstanceSKU;
    }

    public void setNewInstanceSKU(String newInstanceSKU) {
        this.newInstanceSKU = newInstanceSKU;
    }

    public String getNewInstanceGalleryName() {
        return newInstanceGalleryName;
    }

    public void setNewInstanceGalleryName(String newInstanceGalleryName) {
        this.newInstanceGalleryName = newInstanceGalleryName;
    }

    public String getNewInstanceGalleryImage() {
        return newInstanceGalleryImage;
    }

    public void setNewInstanceGalleryImage(String newInstanceGalleryImage) {
        this.newInstanceGalleryImage = newInstanceGalleryImage;
    }

    public String getNewInstanceImageVersion() {
        return newInstanceImageVersion;
    }

    public void setNewInstanceImageVersion(String newInstanceImageVersion) {
        this.newInstanceImageVersion = newInstanceImageVersion;
    }

    public String getNewInstanceCustomImageVersion() {
        return newInstanceCustomImageVersion;
    }

    /**
     * The parameter name differs from the field, but the value is stored in
     * newInstanceCustomImageVersion, and JAXB takes the property name from this setter and its
     * getter, not from the parameter.
     */
    public void setNewInstanceCustomImageVersion(String newInstanceImage) {
        this.newInstanceCustomImageVersion = newInstanceImage;
    }

    public String getNewInstanceUser() {
        return newInstanceUser;
    }

    public void setNewInstanceUser(String newInstanceUser) {
        this.newInstanceUser = newInstanceUser;
    }

    public String getNewInstancePassword() {
        return newInstancePassword;
    }

    public void setNewInstancePassword(String newInstancePassword) {
        this.newInstancePassword = newInstancePassword;
    }

    public String getNewInstanceSshPublicKeyName() {
        return newInstanceSshPublicKeyName;
    }

    public void setNewInstanceSshPublicKeyName(String newInstanceSshPublicKeyName) {
        this.newInstanceSshPublicKeyName = newInstanceSshPublicKeyName;
    }
}
