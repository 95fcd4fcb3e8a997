/*
 * Holds a flat, serializable description of an Azure virtual machine image. The constructor reads
 * the SDK image once and copies its identifiers and optional details into plain String fields. It
 * also keeps the original object for callers that need it. Getters and setters expose each field
 * on its own, and getImageData and toString render some of them as text.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils;

import com.azure.resourcemanager.compute.fluent.models.VirtualMachineImageInner;
import com.azure.resourcemanager.compute.models.VirtualMachineImage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AzureVMImageDao implements Serializable
{
	private static final long serialVersionUID = -5296598999072460843L;

	private VirtualMachineImage vmImage;
	private String id;
	private String name;
	private String publisher;
	private String offer;
	private String sku;
	private String version;
	private String operatingSystem;
	private String regionName;
	private String puchasePlan;
	private String hyperVGeneration;

	public AzureVMImageDao()
	{

	}

	/**
	 * A null image leaves every field null. Otherwise id, publisher, offer, sku and version are
	 * copied directly, and the name is derived from the image reference through
	 * AzureImageDao.getImageName. The remaining values are set only when their source parts exist,
	 * so a missing part leaves null instead of throwing.
	 */
	public AzureVMImageDao(VirtualMachineImage vmImage)
	{
		this.setVmImage(vmImage);
		if (vmImage != null)
		{
			this.setId(vmImage.id());
			this.setName(AzureImageDao.getImageName(vmImage.imageReference()));
			this.setPublisher(vmImage.publisherName());
			this.setOffer(vmImage.offer());
			this.setSku(vmImage.sku());
			this.setVersion(vmImage.version());
			// Both the disk image and its operating system are checked, because either may be
			// absent and dereferencing it would throw.
			if (vmImage.osDiskImage() != null && vmImage.osDiskImage().operatingSystem() != null)
			{
				this.setOperatingSystem(String.valueOf(vmImage.osDiskImage().operatingSystem()));
			}
			if (vmImage.location() != null)
			{
				this.setRegionName(String.valueOf(vmImage.location()));
			}
			if (vmImage.plan() != null)
			{
				this.setPuchasePlan(String.valueOf(vmImage.plan().name()));
			}
			// Hyper-V generation is read from the inner model, so that model is cast to
			// VirtualMachineImageInner first.
			if (vmImage.innerModel() != null && ((VirtualMachineImageInner)vmImage.innerModel()).hyperVGeneration() != null)
			{
				this.setHyperVGeneration(((VirtualMachineImageInner)vmImage.innerModel()).hyperVGeneration().toString());
			}

		}
	}

	public VirtualMachineImage getVmImage()
	{
		return vmImage;
	}

	public void setVmImage(VirtualMachineImage vmImage)
	{
		this.vmImage = vmImage;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getOffer()
	{
		return offer;
	}

	public void setOffer(String offer)
	{
		this.offer = offer;
	}

	public String getSku()
	{
		return sku;
	}

	public void setSku(String sku)
	{
		this.sku = sku;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public String getOperatingSystem()
	{
		return operatingSystem;
	}

	public void setOperatingSystem(String operatingSystem)
	{
		this.operatingSystem = operatingSystem;
	}

	public String getPuchasePlan()
	{
		return puchasePlan;
	}

	public void setPuchasePlan(String puchasePlan)
	{
		this.puchasePlan = puchasePlan;
	}

	public String getPublisher()
	{
		return publisher;
	}

	public void setPublisher(String publisher)
	{
		this.publisher = publisher;
	}

	public String getRegionName()
	{
		return regionName;
	}

	/**
	 * The parameter is named location but is stored as the region name.
	 */
	public void setRegionName(String location)
	{
		this.regionName = location;
	}

	public String getHyperVGeneration()
	{
		return hyperVGeneration;
	}

	public void setHyperVGeneration(String hyperVGeneration)
	{
		this.hyperVGeneration = hyperVGeneration;
	}

	public List<String> getImageData()
	{
		// Builds five labelled lines in a fixed order: name, region, operating system, Hyper-V
		// generation and publisher. Unset fields print as "null".
		List<String> imageData = new ArrayList<String>();
		imageData.add("Name: " + name);
		imageData.add("Region:" + regionName);
		imageData.add("Operating System: " + operatingSystem);
		imageData.add("HyperV Gen:" + hyperVGeneration);
		imageData.add("Publisher: " + publisher);
		return imageData;
	}

	@Override
	public String toString()
	{
		try
		{
			// Unset fields appear as the text null, because string concatenation does not throw on
			// null references.
			return "[id=" + this.id + ",OS=" + this.operatingSystem + ",hyperVGeneration=" + this.hyperVGeneration + ",regionName=" + this.regionName + ",purchasePlan=" + this.puchasePlan + "]";
		}
		catch (Exception e)
		{
			return super.toString();
		}
	}
}
