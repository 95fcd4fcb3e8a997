/*
 * Builds the list of deployment packages by scanning one store directory of a LocalFileDomain,
 * either the build store or the promotion store depending on a flag. listDeploymentPackages resets
 * the shared packages map. It then lists the directory's files through a FileListFilter built from
 * the domain's search string, and hands each file name to visit, which records one
 * DeploymentPackage per archive name. The result is sorted with NaturalOrderComparator and then
 * reversed. load only reads the map filled by the most recent listing, so it finds nothing until a
 * listing has run.
 */
package com.jalvilia.rapiddeploy.plugins.artifact.localfile;

import com.jalvilia.rapiddeploy.domain.deploy.ArchiveType;
import com.jalvilia.rapiddeploy.domain.deploy.pojo.DeploymentPackage;
import com.jalvilia.rapiddeploy.utilities.bean.NaturalOrderComparator;
import com.jalvilia.rapiddeploy.utilities.io.FileListFilter;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads and Lists {@link DeploymentPackage} entries from a physical folder structure, the {@link LocalFileDomain}
 * <code> buildStore</code> or <code>promotionStore</code> 'path', and identifies Deployment Package entries from the specified <code>deploymentPackageSearchString</code> pattern.
 */
public class DeploymentPackageFileReader implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private static final Log log = LogFactory.getLog(DeploymentPackageFileReader.class);
	/**
	 * Keyed by package name without its extension; every scan replaces it, so it only reflects the
	 * last directory listed.
	 */
	protected Map<String, DeploymentPackage> packages = new HashMap<>();
	/**
	 * Passed to each FileListFilter so that the search string is either treated as a regular
	 * expression or not.
	 */
	private boolean isRegex = false;
	
	public DeploymentPackageFileReader(boolean regularExpression) {
		this.isRegex=regularExpression;
	}
	
	public List<DeploymentPackage> listDeploymentPackages(String projectName, LocalFileDomain localFileDomain, boolean isFromPromotionStore) {
		
		if(log.isDebugEnabled()){
			log.debug("Getting deployment packages from filesystem for: " + projectName + " at path "+localFileDomain.getBuildStore());
		}
		packages=getDeploymentPackagesFromFileSystem(projectName,localFileDomain,isFromPromotionStore);
		ArrayList<DeploymentPackage> list = new ArrayList<>(packages.values());
		// Sorting and then reversing returns the packages in the reverse of
		// NaturalOrderComparator's order.
		Collections.sort(list, new NaturalOrderComparator());
		Collections.reverse(list);
		return list;
	}
	
	private void saveDeploymentPackage(DeploymentPackage deploymentPackage) {
		// The first entry wins: if app-1.zip and app-1.war both exist, only the one that the
		// directory listing returns first is kept.
		if(!packages.containsKey(deploymentPackage.getPackagename())) {
			packages.put(deploymentPackage.getPackagename(), deploymentPackage);
		}
	}
	
	public DeploymentPackage load(String packageName){
		return packages.get(packageName);
	}
	
	private Map<String, DeploymentPackage> getDeploymentPackagesFromFileSystem(String projectName, LocalFileDomain localFileDomain, boolean isFromPromotionStore) {
		// A fresh map means that files removed from disk since the previous scan no longer appear.
		packages= new HashMap<>();
		
		File rootDirectory;
		if(isFromPromotionStore){
			rootDirectory = new File(localFileDomain.getPromotionStore());
		}else{
			rootDirectory = new File(localFileDomain.getBuildStore());
		}
		
		// File.canRead is false both for a missing path and for an unreadable one, so either case
		// stops the listing with a configuration error.
		if (!rootDirectory.canRead()){
			throw new IllegalArgumentException("Project configuration error for project '" + 
					projectName + 
					"'. The build/promotion store directory '" + 
					rootDirectory.getAbsolutePath() + 
					"' is not a valid directory. Please check your project build/promotion store directories.");
		}

		if(log.isDebugEnabled()){
			log.debug("Listing files in "+rootDirectory.getAbsolutePath());
		}
		
		String pattern = localFileDomain.getDeploymentPackageSearchString();
		
		File[] deployFiles = rootDirectory.listFiles(new FileListFilter(pattern, isRegex));
		for (File f : deployFiles) {
			if(log.isDebugEnabled()){
				log.debug("Found file "+f.getName());
			}
			visit(f.getName(), isFromPromotionStore);
		}

		return packages;
	}

	private void visit(String filename, boolean isFromPromotionStore) {
		// The whole name must match, so app.zip passes but app.zip.bak is skipped.
		Pattern pattern = Pattern.compile("(.*)\\.(tar|zip|jar|war|ear|rar)");
		if (!pattern.matcher(filename).matches()) {
			return;
		}

		// Splits at the last dot: app-1.2.war gives package app-1.2 and type war.
		String packageName = filename.substring(0, filename.lastIndexOf("."));
		// The extension is looked up by exact name with Enum.valueOf, which throws
		// IllegalArgumentException when ArchiveType has no constant of that name.
		ArchiveType type = ArchiveType.valueOf(filename.substring(filename.lastIndexOf(".") + 1));
		
		if(log.isDebugEnabled()){
			log.debug("Got type: "+type.toString()+", Package: "+packageName);
		}
		DeploymentPackage deploymentPackage = new DeploymentPackage(packageName, type, isFromPromotionStore);
		
		saveDeploymentPackage(deploymentPackage);
	}
}
