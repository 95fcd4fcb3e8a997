/*
 * Serializable snapshot of a gallery image together with the name of the gallery that holds it.
 * The constructor always stores the gallery name and copies the rest from the SDK GalleryImage
 * when one is given. Enum-like values are stored as text only when present, and the publisher,
 * offer and SKU come from the image identifier. getImageData builds labelled display lines from
 * these fields, and toString gives a compact bracketed form.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils;

import com.azure.resourcemanager.compute.models.GalleryImage;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

public class AzureGalleryImageDao implements Serializable {
    private static final long serialVersionUID = -5296598999072460843L;

    /**
     * The SDK image kept alongside the copied fields; replacing it through setGalleryImage does
     * not refresh those fields.
     */
    private GalleryImage galleryImage;
    private String galleryName;
    private String id;
    private String name;
    /**
     * OS state, OS type, Hyper-V generation and security type are kept as the text of the SDK
     * values, not as the SDK types.
     */
    private String osState;
    private String osType;
    private String hyperVGeneration;
    private String publisher;
    private String offer;
    private String sku;
    private String securityType;
    private String regionName;
    private String type;
    private String provisioningState;
    private OffsetDateTime endOfLifeDate;

    public AzureGalleryImageDao() {
    }

    /**
     * The gallery name is stored before the null check, so a null image still yields an object
     * with only galleryName set.
     */
    public AzureGalleryImageDao(final GalleryImage galleryImage, final String galleryName) {
        setGalleryName(galleryName);
        if ( galleryImage != null ) {
            setGalleryImage(galleryImage);
            setId(galleryImage.id());
            setName(galleryImage.name());
            // OS state, OS type and Hyper-V generation stay null when the image does not report
            // them.
            setOsState(galleryImage.osState() != null ? galleryImage.osState().toString() : null);
            setOsType(galleryImage.osType() != null ? galleryImage.osType().toString() : null);
            setHyperVGeneration(galleryImage.hyperVGeneration() != null ? galleryImage.hyperVGeneration().toString() : null);
            // Without an identifier the publisher, offer and SKU stay null, and getImageData then
            // prints "Identifier:null :: null :: null".
            if(galleryImage.identifier()!=null) {
                setPublisher(galleryImage.identifier().publisher());
                setOffer(galleryImage.identifier().offer());
                setSku(galleryImage.identifier().sku());
            }
            // When the image reports no security type this stays null and getImageData omits its
            // line.
            if(galleryImage.securityType() != null){
                setSecurityType(galleryImage.securityType().toString());
            }
            // The image's location is stored as its region name.
            setRegionName(galleryImage.location());
            setType(galleryImage.type());
            setProvisioningState(galleryImage.provisioningState());
            // Unlike AzureGalleryDao, the end-of-life date is copied here from the SDK image.
            setEndOfLifeDate(galleryImage.endOfLifeDate());
        }
    }

    public GalleryImage getGalleryImage() {
        return galleryImage;
    }

    public void setGalleryImage(GalleryImage galleryImage) {
        this.galleryImage = galleryImage;
    }

    public String getGalleryName() {
        return galleryName;
    }

    public void setGalleryName(String galleryName) {
        this.galleryName = galleryName;
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public String getProvisioningState() {
        return provisioningState;
    }

    public void setProvisioningState(String provisioningState) {
        this.provisioningState = provisioningState;
    }

    public OffsetDateTime getEndOfLifeDate() {
        return endOfLifeDate;
    }

    public void setEndOfLifeDate(OffsetDateTime endOfLifeDate) {
        this.endOfLifeDate = endOfLifeDate;
    }

    public String getOsState() {
        return osState;
    }

    public void setOsState(String osState) {
        this.osState = osState;
    }

    public String getOsType() {
        return osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public String getHyperVGeneration() {
        return hyperVGeneration;
    }

    public void setHyperVGeneration(String hyperVGeneration) {
        this.hyperVGeneration = hyperVGeneration;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getOffer() {
        return offer;
    }

    public void setOffer(String offer) {
        this.offer = offer;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getSecurityType() {
        return securityType;
    }

    public void setSecurityType(String securityType) {
        this.securityType = securityType;
    }

    /**
     * Lines appear in a fixed order; some labels have no space after the colon, for example OS
     * type "Linux" gives "OS Type:Linux".
     */
    public List<String> getImageData(){
        final List<String> data = new ArrayList<>();
        data.add("Gallery: " + galleryName);
        data.add("Image: " + name);
        data.add("OS State:" + osState);
        data.add("OS Type:" + osType);
        data.add("HyperV Gen:" + hyperVGeneration);
        // Joins the three identifier parts with " :: ", for example publisher "p", offer "o", SKU
        // "s" gives "Identifier:p :: o :: s".
        data.add("Identifier:" + getPublisher() + " :: " + getOffer() + " :: " + getSku());
        // This line is added only when a security type was set; the region, type and state lines
        // always follow.
        if ( securityType != null )
		 	data.add("Security Type:" + securityType);
        data.add("Region:" + regionName);
        data.add("Type: " + type);
        data.add("Provisioning State: " + provisioningState);
        // The end-of-life line is added only when a date is set; without it the list ends with the
        // provisioning state.
        if (endOfLifeDate != null)data.add("End Of Life: " + endOfLifeDate);
        return data;
    }

    @Override
    public String toString() {
        try {
            // Leaves out securityType, endOfLifeDate and the SDK object.
            return "[id=" + id +
                    ",galleryName=" + galleryName +
                    ",name=" + name +
                    ",osState=" + osState +
                    ",osType=" + osType +
                    ",hyperVGeneration=" + hyperVGeneration +
                    ",publisher=" + publisher +
                    ",offer=" + offer +
                    ",sku=" + sku +
                    ",regionName=" + regionName +
                    ",type=" + type +
                    ",provisioningState=" + provisioningState +
                    "]";
        }
        catch (Exception e) {
            return super.toString(); //Just in case...
        }
    }
}
