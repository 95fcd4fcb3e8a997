/*
 * Keeps the current user's licenses in memory and decides whether use is allowed. The singleton
 * loads on construction from the user's registry file, falling back to a bundled cloud or
 * community license resource. submit adds a license after validity, expiry and duplicate checks.
 * check validates every license, recomputes the node limit across unexpired licenses once per day,
 * rejects a clock that has moved back, and saves the state. shortInfo and longInfo run check first
 * and then summarise the list. The list, lastCheckDay, lastResult and licenseExpired are reset
 * together whenever a license is added or destroy clears everything.
 */
package com.jalvilia.rapiddeploy.license;

import com.jalvilia.rapiddeploy.exceptions.LicenseException;
import com.jalvilia.rapiddeploy.utilities.crypto.LicenseHelper;
import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public final class LicenseManager {

	private static LicenseManager instance						= null;
	/**
	 * Sorts by ascending expiration date; if either date can't be obtained the pair compares as
	 * equal, and Collections.sort being stable leaves such pairs in their insertion order.
	 */
	private static Comparator<License> licenseSorter			= new Comparator<License>() {
		@Override
		public int compare(License o1, License o2) {
			try {
				return o1.getExpirationDate().compareTo(o2.getExpirationDate());
			} catch (Exception e) {
				return 0;
			}
		}
	};

	/**
	 * Vector makes single operations synchronized; check also locks on this list while it
	 * recomputes.
	 */
	private List<License> licenses								= new Vector<License>();
	/**
	 * Day of year of the last recompute in check; -1 forces the next check to recompute.
	 */
	private int lastCheckDay									= -1;
	/**
	 * Latest time any check has seen, written first in the registry file and used to detect a
	 * clock moved backwards.
	 */
	private Date lastCheckTime									= null;
	/**
	 * Map returned by check itself: LIMIT_CODE holds the limit code of the last license iterated,
	 * ALLOWED_NODES holds an Integer or null for unlimited.
	 */
	private Map<Object, Object> lastResult						= new HashMap<Object, Object>();
	private boolean licenseExpired								= true;
	/**
	 * The readability of this marker file selects the cloud fallback license in load().
	 */
	private File mvcloudFile									= new File(OsUtils.getMvHome() + File.separator + Constants.USERS + File.separator + Constants.JALVILIA_CLOUD_FILE); 

	/**
	 * Loading here means the instance is already populated when getInstance first returns it.
	 */
	private LicenseManager() {
		load();
	}

	public static LicenseManager getInstance() {
		if (instance == null) {
			synchronized (LicenseManager.class) {
				if (instance == null) {
					instance = new LicenseManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Arguments go straight to the License constructor; returns the license count after the add.
	 * An empty list is reloaded first, so a bundled fallback license may already be present.
	 */
	public Object submit(Object... args) throws Exception {
		if (CollectionUtils.isEmpty(licenses)) {
			load();
		}
		try {
			License newLicense = new License(args);
			if (!newLicense.isValid()) {
				throw new LicenseException(Constants.MC01);
			}
			// expired() also treats a license whose timestamp lies in the future as expired, so
			// such a license is rejected with MC02.
			if (expired(newLicense, new Date())) {
				throw new LicenseException(Constants.MC02);
			}
			if (licenses.isEmpty()) {
				addNewLicense(newLicense);
			} else {
				for (License license : licenses) {
					// A license counts as a duplicate if it is equal to one already held or has
					// the same module serial.
					if (license.equals(newLicense) || license.getLicensedModule().getSerial().equals(newLicense.getLicensedModule().getSerial())) {
						throw new LicenseException(Constants.MC03);
					}
				}
				addNewLicense(newLicense);
			}
		} catch (LicenseException e) {
			throw new LicenseException(e.getCode());
		}
		return licenses.size();
	}

	/**
	 * init sees only the licenses added before this one. The reset caches make the next check
	 * recompute, and the sort keeps the list ordered by expiration date.
	 */
	private void addNewLicense(License newLicense) throws LicenseException {
		newLicense.init(licenses);
		lastCheckDay = -1;
		lastResult.clear();
		licenseExpired = false;
		licenses.add(newLicense);
		Collections.sort(licenses, licenseSorter);
	}

	/**
	 * Clears memory, deletes the registry file from both the MV home and the user home locations,
	 * then reloads; with the registry gone, load() falls back to a bundled license.
	 */
	public Object destroy(Object... args) throws Exception {
		if (licenses != null) {
			lastCheckDay = -1;
			lastResult.clear();
			licenseExpired = false;
			licenses.clear();
		}
		this.delete(new File(OsUtils.getMvHome() + File.separator + Constants.USERS + File.separator + OsUtils.getUserName() + File.separator + Constants.MV_REG + Constants.RDL_EXT));
		this.delete(new File(OsUtils.getUserHome() + File.separator + OsUtils.getUserName() + File.separator + Constants.MV_REG + Constants.RDL_EXT));
		load();
		return null;
	}

	private void delete(File file) {
		if(file.exists()) {
			file.delete();
		}
	}

	/**
	 * check runs first, so this throws under the same conditions. Subject, company and type come
	 * from the last license in sorted order, the latest-expiring one. The date is the latest
	 * expiry among unexpired licenses, or null if there are none.
	 */
	public Object shortInfo(Object... args) throws Exception {
		Map<Object, Object> result = (Map<Object, Object>) check(args);
		Integer allowedNodes = (Integer) result.get(Constants.ALLOWED_NODES);
		String subjectName = "-";
		String companyName = "-";
		String licenseType = "-";
		Date licenseExpirationDate = null;
		Date now = new Date();
		for(License license : licenses) {
			subjectName = license.getEndUser().getSubjectName();
			companyName = license.getEndUser().getCompanyName();
			licenseType = license.getLicensedModule().getLicenseType();
			if(!this.expired(license, now)) {
				Date moduleExpirationDate = license.getExpirationDate();
				// Example: with A expired and B and C unexpired, sorted in that order, the date
				// stays C's expiry.
				if(licenseExpirationDate == null || licenseExpirationDate.before(moduleExpirationDate)) {
					licenseExpirationDate = moduleExpirationDate;
				}
			}
		}
		List<Object> info = new ArrayList<Object>();
		info.add(subjectName);
		info.add(companyName);
		info.add(licenseExpirationDate);
		info.add(licenseType);
		// A null limit from check means no numeric limit applies.
		info.add(allowedNodes == null ? Constants.UNLIMITED : String.valueOf(allowedNodes));
		return info;
	}

	/**
	 * Builds one entry per license, each a list of three lists: contact (8 items), end user (9,
	 * including company) and module (7).
	 */
	public Object longInfo(Object... args) throws Exception {
		check(args);
		List<Object> infos = new ArrayList<Object>();
		for (License license : licenses) {
			List<Object> licenseInfo = new ArrayList<Object>();
			List<Object> contactInfo = new ArrayList<Object>();
			contactInfo.add(license.getContact().getSerial());
			contactInfo.add(license.getContact().getSubjectName());
			contactInfo.add(license.getContact().getAddress());
			contactInfo.add(license.getContact().getCity());
			contactInfo.add(license.getContact().getCountry());
			contactInfo.add(license.getContact().getPostCode());
			contactInfo.add(license.getContact().getEmail());
			contactInfo.add(license.getContact().getPhone());
			licenseInfo.add(contactInfo);

			List<Object> endUserInfo = new ArrayList<Object>();
			endUserInfo.add(license.getEndUser().getSerial());
			endUserInfo.add(license.getEndUser().getSubjectName());
			endUserInfo.add(license.getEndUser().getCompanyName());
			endUserInfo.add(license.getEndUser().getAddress());
			endUserInfo.add(license.getEndUser().getCity());
			endUserInfo.add(license.getEndUser().getCountry());
			endUserInfo.add(license.getEndUser().getPostCode());
			endUserInfo.add(license.getEndUser().getEmail());
			endUserInfo.add(license.getEndUser().getPhone());
			licenseInfo.add(endUserInfo);

			List<Object> moduleInfo = new ArrayList<Object>();
			moduleInfo.add(license.getLicensedModule().getSerial());
			moduleInfo.add(license.getExpirationDate());
			// For these two limit codes the third module slot holds the submission date rather
			// than the maintenance expiry, so the same value appears again in the last slot.
			if(license.getLicensedModule().getLimitCode().equals(Constants.COMMUNITY_CODE) || license.getLicensedModule().getLimitCode().equals(Constants.JALVILIA_CLOUD_CODE)) {
				moduleInfo.add(license.getSubmissionDate());
			}else {
				moduleInfo.add(license.getLicensedModule().getMaintenanceExpirationDate());
			}
			
			moduleInfo.add(license.getLicensedModule().getLimitCode());
			moduleInfo.add(license.getLicensedModule().getLicenseType());
			if(StringUtils.isNotBlank(license.getLicensedModule().getAllowedNodes())) {
				moduleInfo.add(license.getLicensedModule().getAllowedNodes());
			}else {
				moduleInfo.add(Constants.UNLIMITED);
			}
			moduleInfo.add(license.getSubmissionDate());
			licenseInfo.add(moduleInfo);
			infos.add(licenseInfo);
		}
		return infos;
	}

	/**
	 * Throws MV01 if the list is empty or any license is invalid, and MV02 if no license is
	 * unexpired as of the last recompute. Otherwise it returns the shared lastResult map.
	 */
	public Object check(Object... args) throws Exception {
		boolean hasAllValidLicenses = false;
		if (CollectionUtils.isNotEmpty(licenses)) {
			hasAllValidLicenses = true;
			for (License license : licenses) {
				if (!license.isValid()) {
					hasAllValidLicenses = false;
					break;
				}
			}
		}
		if (hasAllValidLicenses) {
			Calendar currentTime = Calendar.getInstance();
			int currentDay = currentTime.get(Calendar.DAY_OF_YEAR);
			// Double-checked under a lock on the list, so only one thread recomputes on each new
			// day.
			if (lastCheckDay != currentDay) {
				synchronized (licenses) {
					if (lastCheckDay != currentDay) {
						Date now = currentTime.getTime();
						// Example: at 10:00 the limit is 14:00, so a stored lastCheckTime of 14:00
						// or later throws MV03, while 13:00 is tolerated.
						currentTime.add(Calendar.HOUR, 4);
						Date fourHoursFromNow = currentTime.getTime();
						// a stored check time more than four hours ahead means the clock was set back
						if (lastCheckTime != null && !lastCheckTime.before(fourHoursFromNow)) {
							throw new LicenseException(Constants.MV03);
						}
						try {
							// lastCheckTime only moves forward, so it holds the latest time seen.
							if (lastCheckTime == null || lastCheckTime.before(now)) {
								lastCheckTime	= now;
							}
							Integer allowedNodes 	= null;
							boolean unlimitedNodes	= false;
							licenseExpired			= true;
							// The limit is the largest AllowedNodes value among unexpired
							// licenses, and a blank value on any unexpired license means unlimited
							// from then on. Example: 10 and 25 give 25; adding one blank gives
							// null. LIMIT_CODE ends as the last license's code whether or not that
							// license has expired.
							for (License license : licenses) {
								lastResult.put(Constants.LIMIT_CODE, license.getLicensedModule().getLimitCode());
								if (!this.expired(license, now)) {
									licenseExpired	= false;
									if(!unlimitedNodes) {
										if(StringUtils.isNotBlank(license.getLicensedModule().getAllowedNodes())) {
											if(allowedNodes != null) {
												// A non-numeric value throws NumberFormatException,
												// which none of the catches below handle, so it
												// propagates.
												allowedNodes	= Math.max(allowedNodes, Integer.parseInt(license.getLicensedModule().getAllowedNodes()));
											}else {
												allowedNodes	= Integer.parseInt(license.getLicensedModule().getAllowedNodes());
											}
										}else {
											unlimitedNodes	= true;
											allowedNodes	= null;
										}
									}
								}
							}
							// Set before save(), so if the save throws, the day still counts as
							// checked.
							lastCheckDay = currentDay;
							lastResult.put(Constants.ALLOWED_NODES, allowedNodes);
							save();
						} catch (ParseException e) {
							throw new LicenseException(Constants.MV04);
						} catch (FileNotFoundException e) {
							throw new LicenseException(Constants.MV05);
						} catch (IOException e) {
							throw new LicenseException(Constants.MV06);
						}
					}
				}
			}
			// Evaluated on every call, using the flag from the last recompute.
			if (licenseExpired) {
				throw new LicenseException(Constants.MV02);
			}
			return lastResult;
		}else {
			throw new LicenseException(Constants.MV01);
		}
	}

	/**
	 * Expired outside the range from timestamp to expiration; a now equal to either bound is not
	 * expired.
	 */
	private boolean expired(License license, Date now) throws LicenseException, ParseException {
		return now.after(license.getExpirationDate()) || now.before(license.getTimestampDate());
	}

	/**
	 * Tries the registry file first; if that fails, it loads the cloud resource when the marker
	 * file is readable, otherwise the community resource.
	 */
	private void load() {
		if(!this.load(new File(OsUtils.getMvHome() + File.separator + Constants.USERS + File.separator + OsUtils.getUserName() + File.separator + Constants.MV_REG + Constants.RDL_EXT))) {
			if(mvcloudFile.canRead()) {
				this.load(this.getClass().getClassLoader().getResourceAsStream(Constants.JALVILIA_CLOUD_LICENSE));
				// The marker is deleted whether or not the cloud load succeeded, so the cloud
				// fallback is used only once.
				mvcloudFile.delete();
			}else {
				this.load(this.getClass().getClassLoader().getResourceAsStream(Constants.COMMUNITY_LICENSE));
			}		
		}
	}

	/**
	 * Any exception, including a missing file, yields false so the caller falls back.
	 */
	private boolean load(File file) {
		try {
			return this.load(FileServices.lockReadFromFile(file));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads the whole stream into memory and closes both streams whatever the outcome; any error
	 * yields false.
	 */
	private boolean load(InputStream is){
		ByteArrayOutputStream baos		= new ByteArrayOutputStream();
		try{
			IOUtils.copy(is, baos);
			return this.load(baos.toByteArray());
		}catch (Exception e) {
			return false;
		}finally{
			IOUtils.closeQuietly(baos);
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * Reverses save(): twist then unzip, then a Date followed by License objects up to a null
	 * marker. Licenses go through addNewLicense, so they are sorted and initialised; on a failure
	 * partway, the licenses already added stay in the list while false is returned.
	 */
	private boolean load(byte[] data){
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(new ByteArrayInputStream(LicenseHelper.unzip(LicenseHelper.twist(data))));
			lastCheckTime	= (Date) ois.readObject();
			License license	= null;
			while((license 	= (License) ois.readObject()) != null) {
				addNewLicense(license);
			}
			return true;
		} catch (Exception e) {
			return false;
		}finally {
			IOUtils.closeQuietly(ois);
		}
	}

	/**
	 * Always writes to the first location load() reads.
	 */
	private void save() throws IOException {
		save(new File(OsUtils.getMvHome() + File.separator + Constants.USERS + File.separator + OsUtils.getUserName() + File.separator + Constants.MV_REG + Constants.RDL_EXT));
	}

	private void save(File file) throws IOException {
		ObjectOutputStream oos	= null;
		// Creates missing parent directories so the first save for a user can succeed.
		if (file.getParentFile() != null && !file.getParentFile().exists())
			file.getParentFile().mkdirs();
		try {
			ByteArrayOutputStream baos		= new ByteArrayOutputStream();
			oos								= new ObjectOutputStream(baos);
			oos.writeObject(lastCheckTime);
			for(License license : licenses) {
				oos.writeObject(license);
			}
			// The null ends the read loop in load(byte[]).
			oos.writeObject(null);
			oos.flush();
			// zip then twist here; load applies twist then unzip, so the two orders must stay
			// mirrored.
			FileServices.lockWriteToFile(LicenseHelper.twist(LicenseHelper.zip(baos.toByteArray())), file);
		}finally {
			IOUtils.closeQuietly(oos);
		}
	}
}
