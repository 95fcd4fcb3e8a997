/*
 * Copies the disk image of an Azure virtual machine into a page blob in a storage account. It
 * resolves the instance, the instance's image and the target storage account through AzureUtils,
 * then grants time-limited read access to the disk, which yields a SAS URI. That URI is the source
 * of a blob copy, and the task waits for the copy to finish. When the blob is available, a
 * non-standard security type of the source machine is recorded on the blob, and the blob URI can
 * be published into the job parameters. Disk access is revoked in a finally block whatever the
 * copy outcome.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.tasks;

import com.azure.resourcemanager.compute.ComputeManager;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureImageDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureInstanceDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureSecurityType;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureStorageAccountDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.AzureUtils;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.BlobCopyPollDao;
import com.jalvilia.rapiddeploy.plugins.cloudprovider.azure.utils.BlobStateDao;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExportVirtualMachineDiskTask extends AbstractAzureTask {

	private static final Log log = LogFactory.getLog(ExportVirtualMachineDiskTask.class);

	@Override
	protected Log getLog() { return log; }
	
	@Override
	public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

		// Loads the inherited credential fields that buildComputeManager reads below.
		super.initCredentialAttributes();
		
		String instanceName = getValueFromScope("instanceName", "", false);
		// The default of 3600 seconds gives one hour of disk access; the copy must complete within
		// this window, because the SAS URI is its source.
		Integer diskAccessDuration = getValueFromScope("diskAccessDuration", 3600, true);
		String storageAccountName = getValueFromScope("storageAccount", "", false);
		String containerName = getValueFromScope("containerName", "", false);
		String blobName = getValueFromScope("blobName", "", false);
		// With the default of false, the copy is not told to overwrite an existing blob; the flag
		// is passed as is to copyPageBlob.
		Boolean overwrite = getValueFromScope("overwrite", false, true);
		
		// Read as a plain task parameter rather than from the scope; its value is the job
		// parameter key under which the target URI is stored.
		String outputParameter =  String.valueOf(getTaskParameterAsString("outputParameter"));
		
		this.getLog().info("Exporting virtual machine disk with parameters:");
		this.getLog().info("Instance name: " + instanceName);
		this.getLog().info("Disk Access: " + diskAccessDuration + " secs.");
		this.getLog().info("Storage Account: " + storageAccountName);
		this.getLog().info("Container Name: " + containerName);
		this.getLog().info("Blob Name: " + blobName);
		this.getLog().info("Overwrite: " + overwrite);
		
		this.getLog().info("Building Azure Account Authentication Token.");
		ComputeManager computeManager = AzureUtils.buildComputeManager(this.azureProfile, this.subscriptionId, this.applicationId, this.directoryId, this.secretKey);
		this.getLog().info("Azure Account Authentication Token done .");
		
		this.getLog().info("Getting Instance [" + instanceName + "] from Azure Account.");
		AzureInstanceDao instanceDao = AzureUtils.getCloudInstance(computeManager, instanceName);
		this.getLog().info("Got Instance [" + instanceDao +"].");
		
		this.getLog().info("Getting Image from Azure VM instance [" + instanceName + "].");
		AzureImageDao imageDao = AzureUtils.getCloudInstanceImage(computeManager, instanceDao);
		this.getLog().info("Got Image [" + imageDao +"].");
		
		this.getLog().info("Getting Storage Account [" + storageAccountName + "] from Azure Account.");
		AzureStorageAccountDao storageAccountDao = AzureUtils.getStorageAccount(computeManager, storageAccountName);
		this.getLog().info("Got Storage Account [" + storageAccountDao +"].");
		
		this.getLog().info("Granting Image Disk Access for [" + diskAccessDuration + "] seconds.");
		// Access is granted before the try block, so if this call throws, the finally block never
		// runs and no revoke is attempted.
		String accessSAS = AzureUtils.grantAccessToDisk(imageDao, diskAccessDuration);
		// The access token in the query string is not logged
		this.getLog().info("Image Disk URI [" + StringUtils.substringBefore(accessSAS, "?") + "].");
		
		// The finally block revokes disk access on every path once access exists: a successful
		// copy, a failed copy call, or the unavailable-blob exception thrown below.
		try {
			this.getLog().info("Starting Image Disk copying to Blog [" + blobName + "] under Container [" + containerName + "].");
			BlobCopyPollDao blobCopyPollDao = AzureUtils.copyPageBlob(accessSAS, storageAccountDao, containerName, blobName, overwrite);
			this.getLog().info("Blob Copy Started from [" + blobCopyPollDao.getSourceURI() + "] to [" + blobCopyPollDao.getTargetURI() + "]");

			// Blocks until the copy ends; a null state is treated the same as a blob that is not
			// available.
			BlobStateDao blobStateDao = blobCopyPollDao.waitForCompletion();
				    	
			if (blobStateDao != null && blobStateDao.isAvailable()) {
				
				this.getLog().info("Blob [" + blobName + "] was copied successfuly in Storage Account [" + storageAccountName + "] under Container [" + containerName + "].");
				
				// Only a type other than STANDARD is written onto the blob, so a copy from a
				// standard machine carries no security type entry.
				AzureSecurityType secType = AzureUtils.getInstanceSecurityType(instanceDao);
				if (!AzureSecurityType.STANDARD.equals(secType)) {
					this.getLog().info("Recording source Security Type [" + secType + "] on blob [" + blobName + "].");
					AzureUtils.setBlobSourceSecurityType(storageAccountDao, containerName, blobName, secType);
				}
				
				this.getLog().info("Virtual Machine disk exporting operation successfully done.");
				
				// The target URI is stored in the shared job parameters only when a non-blank key
				// was configured, making it readable by later tasks in the same job.
				if (StringUtils.isNotBlank(outputParameter)) {
					this.getLog().info("Output " + outputParameter + ": " + blobCopyPollDao.getTargetURI());
					this.getJobParams().put(outputParameter, blobCopyPollDao.getTargetURI());
				}
			} else {
				// String.valueOf puts the state's text, or "null" when no state came back, into
				// the message, so the failure shows why the blob was rejected.
				throw new RapidDeployException("Blob [" + blobName + "] is NOT Available. State: " + String.valueOf(blobStateDao));
			}
		} finally {
			this.getLog().info("Revoking Image Disk Access.");
			AzureUtils.revokeAccessToDisk(imageDao);
			this.getLog().info("Image Disk Access Revoked.");
		}
	}

	/**
	 * outputParameter is the only name listed here, so it is left out of parameter replacement;
	 * its value serves as a key into the job parameters.
	 */
	@Override
	public List<String> getParamsIgnoredInReplacement() {
		return Arrays.asList("outputParameter");
	}
}
