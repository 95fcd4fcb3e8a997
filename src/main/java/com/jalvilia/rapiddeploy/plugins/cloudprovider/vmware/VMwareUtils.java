/*
 * Manages virtual machines on a vSphere server for one VMware domain configuration: it reads the
 * domain's comma-separated VM descriptions, resolves each against a lazily built map of host name
 * to VM name to VirtualMachine, and issues power-on, power-off, reset or clone-from-template
 * tasks. Connection state (service instance, root folder, VM map and hosts by name) is cached on
 * the instance and built on first use through getVmMap, getRootFolder and getServiceInstance.
 * disconnect clears all of it, so the next lookup logs in again and rebuilds the map. Start, reset
 * and clone then poll guest info for a hostname or IP until every VM reports one or the retry
 * limit runs out.
 */
package com.jalvilia.rapiddeploy.plugins.cloudprovider.vmware;

import com.jalvilia.rapiddeploy.exceptions.CloudProviderException;
import com.jalvilia.rapiddeploy.service.plugin.PluginServiceHelper;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.MethodFault;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.VirtualMachineCloneSpec;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineRelocateSpec;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VMwareUtils {

    /**
     * Configuration source and sink: its virtualMachines string is the only stored selection list,
     * read by getSelectedVms and rewritten by setSelectedVms.
     */
    private VMwareDomain vmwareDomain;
    /**
     * Cache of host name to (VM name to VirtualMachine), null until getVmMap first builds it and
     * set back to null by disconnect.
     */
    private Map<String, Map<String, VirtualMachine>> vmMap;
    private ServiceInstance serviceInstance;
    private Folder rootFolder;
    /**
     * Filled only as a side effect of getVMachines, so it stays empty after disconnect until a
     * lookup rebuilds the VM map; power-on reads it to pick the target host.
     */
    private Map<String, HostSystem> hostSystemsByName = new HashMap<>();

    /**
     * With the 30 second check period, 20 failed polls give the 600 seconds reported in the
     * timeout message; a successful poll adds the two-minute settle period on top.
     */
    public static final Integer CLOUD_STARTUP_TIMEOUT_ITERATIONS = 20;
    public static final Integer CLOUD_STARTUP_CHECK_PERIOD = 30 * 1000; // 30
                                                                        // seconds
    public static final Integer CLOUD_STARTUP_INIT_PERIOD = 2 * 60 * 1000; // 2
                                                                           // minutes

    private static final Log log = LogFactory.getLog(VMwareUtils.class);

    public VMwareUtils(VMwareDomain vmwareDomain) {
        this.vmwareDomain = vmwareDomain;
    }

    /**
     * Each comma-separated piece is parsed by the VmTransportObject constructor; a blank setting
     * gives an empty list.
     */
    protected List<VmTransportObject> getSelectedVms() {
        List<VmTransportObject> selectedVms = new ArrayList<>();
        if (StringUtils.isBlank(vmwareDomain.getVirtualMachines())) {
            return selectedVms;
        }
        String selectedVmsAsArray[] = vmwareDomain.getVirtualMachines().split(",");
        // Needed because a non-blank string made only of commas, such as ",,", splits to a
        // zero-length array once trailing empty strings are dropped.
        if (selectedVmsAsArray.length == 0) {
            return selectedVms;
        }
        for (String vmDesc : selectedVmsAsArray) {
            selectedVms.add(new VmTransportObject(vmDesc));
        }
        return selectedVms;
    }

    /**
     * Joins each toString with commas; the separator is added only once the builder already holds
     * text, so no leading comma is written.
     */
    protected void setSelectedVms(List<VmTransportObject> selectedVms) {
        StringBuilder virtualMachinesBuilder = new StringBuilder();
        for (VmTransportObject vmTransport : selectedVms) {
            if (StringUtils.isNotBlank(virtualMachinesBuilder.toString())) {
                virtualMachinesBuilder.append(",");
            }
            virtualMachinesBuilder.append(vmTransport.toString());
        }
        vmwareDomain.setVirtualMachines(virtualMachinesBuilder.toString());
    }

    /**
     * Goes through the string round trip because the domain's virtualMachines value is the only
     * place the selection is kept.
     */
    protected void addVMToSelected(VmTransportObject vmTransport) {
        List<VmTransportObject> vmTransportObjects = getSelectedVms();
        vmTransportObjects.add(vmTransport);
        setSelectedVms(vmTransportObjects);
    }

    /**
     * Issues every power-on first and then waits for all of them together; a failure on one VM
     * throws before the remaining VMs are started or any waiting begins.
     */
    public boolean startVirtualMachines() throws CloudProviderException {
        List<VmTransportObject> vmTransportObjects = getSelectedVms();
        for (VmTransportObject vmTransportObject : vmTransportObjects) {
            performPowerOnTaskOnVirtualMachine(vmTransportObject);
        }
        return waitForInitialisation(vmTransportObjects);
    }

    /**
     * Returns true once the power-off tasks are issued; the tasks themselves are not awaited, so
     * VMs may still be running on return.
     */
    public boolean stopVirtualMachines() throws CloudProviderException {
        List<VmTransportObject> vmTransportObjects = getSelectedVms();
        for (VmTransportObject vmTransportObject : vmTransportObjects) {
            performPowerOffTaskOnVirtualMachine(vmTransportObject);
        }
        return true;
    }

    /**
     * Resets every VM, then pauses a fixed two minutes before polling; with the settle period
     * after a successful poll, the shortest return is about four minutes.
     */
    public boolean resetVirtualMachines() throws CloudProviderException {
        List<VmTransportObject> vmTransportObjects = getSelectedVms();
        for (VmTransportObject vmTransportObject : vmTransportObjects) {
            performResetTaskOnVirtualMachine(vmTransportObject);
        }
        try {
            Thread.sleep(CLOUD_STARTUP_INIT_PERIOD);
            log.info("Instance is being restarted ");
        } catch (InterruptedException e) {
            log.warn(e.getMessage(), e);
        }
        return waitForInitialisation(vmTransportObjects);
    }

    /**
     * getVmHostName either returns a non-blank name or throws, so reaching the return means the VM
     * exists and its guest already reports a hostname or IP. Any exception, whether the VM is
     * missing or has no guest info yet, falls through to power-on, which itself throws if the VM
     * cannot be found.
     */
    public boolean startVirtualMachine(String vmDescription) throws CloudProviderException {
        VmTransportObject vmTransportObject = new VmTransportObject(vmDescription);
        try {
            String vmHostname = getVmHostName(vmDescription);
            if (vmHostname != null) {
                log.info("Virtual machine " + vmTransportObject.getVmName()
                        + " already exists. VM Creation process will be skipped.");
                return true;
            }
        } catch (Exception e) {

            log.info("Virtual machine " + vmTransportObject.getVmName()
                    + " is not running. VM start process is starting.");
        }
        performPowerOnTaskOnVirtualMachine(vmTransportObject);
        return waitForInitialisation(vmTransportObject);
    }

    /**
     * The power-on task is not awaited; readiness is detected later by polling the guest hostname.
     */
    protected void performPowerOnTaskOnVirtualMachine(VmTransportObject vmTransportObject) throws CloudProviderException {
        VirtualMachine vmToStart = findVirtualMachineByVmDescription(vmTransportObject);
        try {
            // The host is looked up by the description's host name in the map filled while
            // findVirtualMachineByVmDescription built the VM map, so that lookup has to run first.
            vmToStart.powerOnVM_Task(hostSystemsByName.get(vmTransportObject.getvSphereHost()));
        } catch (Exception e) {
            // Only the VM name is carried in the new exception's message.
            throw new CloudProviderException("Power On Task failed on virtualMachine: " + vmToStart.getName());
        }
    }

    protected void performResetTaskOnVirtualMachine(VmTransportObject vmTransportObject) throws CloudProviderException {
        VirtualMachine vmToStart = findVirtualMachineByVmDescription(vmTransportObject);
        try {
            vmToStart.resetVM_Task();
        } catch (Exception e) {
            throw new CloudProviderException("Reset Task failed on virtualMachine: " + vmToStart.getName());
        }
    }

    protected void performPowerOffTaskOnVirtualMachine(VmTransportObject vmTransportObject) throws CloudProviderException {
        VirtualMachine vmToStop = findVirtualMachineByVmDescription(vmTransportObject);
        try {
            vmToStop.powerOffVM_Task();
        } catch (Exception e) {
            throw new CloudProviderException("Power Off Task failed on virtualMachine: " + vmToStop.getName());
        }
    }

    /**
     * Each round reconnects and reads every hostname; all must be non-blank to succeed. For
     * example, success on round i=3 logs (30000*3 + 120000)/1000 = 210 seconds. After 20 failed
     * rounds it throws instead of returning false.
     */
    protected boolean waitForInitialisation(List<VmTransportObject> vmTransportObjects) throws CloudProviderException {
        for (int i = 0; i < CLOUD_STARTUP_TIMEOUT_ITERATIONS; i++) {
            log.info("Trying to retrieve instances hostnames...");
            List<String> hostnames = getVmHostNamesAfterReconnection(vmTransportObjects);
            if (allHostnamesReachable(hostnames)) {
                log.info("Instance has returned it's hostnames, waiting two more minutes for initialisation...");
                try {
                    Thread.sleep(CLOUD_STARTUP_INIT_PERIOD);
                    log.info("Instance has been starting up for "
                            + (CLOUD_STARTUP_CHECK_PERIOD * i + CLOUD_STARTUP_INIT_PERIOD) / 1000 + " seconds...");
                } catch (InterruptedException e) {
                    log.warn(e.getMessage(), e);
                }
                return true;
            } else {
                try {
                    Thread.sleep(CLOUD_STARTUP_CHECK_PERIOD);
                    log.info("Instance has been starting up for " + (CLOUD_STARTUP_CHECK_PERIOD * i) / 1000
                            + " seconds...");
                } catch (InterruptedException e) {
                }
            }
        }
        throw new CloudProviderException("Instance couldn't startup in "
                + (CLOUD_STARTUP_CHECK_PERIOD * CLOUD_STARTUP_TIMEOUT_ITERATIONS) / 1000 + " seconds.");
    }

    /**
     * Null entries from failed silent lookups count as blank; an empty list counts as all
     * reachable.
     */
    private boolean allHostnamesReachable(List<String> hostnames) {
        for (String hostname : hostnames) {
            if (StringUtils.isBlank(hostname)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Single-VM form of the list variant above, with the same timing, logging and exception.
     */
    protected boolean waitForInitialisation(VmTransportObject vmTransportObject) throws CloudProviderException {
        for (int i = 0; i < CLOUD_STARTUP_TIMEOUT_ITERATIONS; i++) {
            log.info("Trying to retrieve instance hostname...");
            String hostname = getVmHostNameAfterReconnection(vmTransportObject);
            if (StringUtils.isNotBlank(hostname)) {
                log.info("Instance has returned it's hostname, waiting two more minutes for initialisation...");
                try {
                    Thread.sleep(CLOUD_STARTUP_INIT_PERIOD);
                    log.info("Instance has been starting up for "
                            + (CLOUD_STARTUP_CHECK_PERIOD * i + CLOUD_STARTUP_INIT_PERIOD) / 1000 + " seconds...");
                } catch (InterruptedException e) {
                    log.warn(e.getMessage(), e);
                }
                return true;
            } else {
                try {
                    Thread.sleep(CLOUD_STARTUP_CHECK_PERIOD);
                    log.info("Instance has been starting up for " + (CLOUD_STARTUP_CHECK_PERIOD * i) / 1000
                            + " seconds...");
                } catch (InterruptedException e) {
                }
            }
        }
        throw new CloudProviderException("Instance couldn't startup in "
                + (CLOUD_STARTUP_CHECK_PERIOD * CLOUD_STARTUP_TIMEOUT_ITERATIONS) / 1000 + " seconds.");
    }

    /**
     * Disconnecting first drops the cached VirtualMachine objects, so the lookups below log in
     * again and read fresh guest info. A failed lookup adds null, keeping one entry per VM in
     * input order.
     */
    protected List<String> getVmHostNamesAfterReconnection(List<VmTransportObject> vmTransportObjects) {
        disconnect();
        List<String> hostnames = new ArrayList<String>();
        for (VmTransportObject vmTransportObject : vmTransportObjects) {
            hostnames.add(getVmHostNameSilently(vmTransportObject));
        }
        return hostnames;
    }

    protected String getVmHostNameAfterReconnection(VmTransportObject vmTransportObject) {
        disconnect();
        return getVmHostNameSilently(vmTransportObject);
    }

    /**
     * getVmHostName never returns null, so null here always means the lookup threw.
     */
    protected String getVmHostNameSilently(VmTransportObject vmTransportObject) {
        String vmHostname = null;
        try {
            vmHostname = getVmHostName(vmTransportObject);
            return vmHostname;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Logs out only when a session exists, then clears every cached piece so getVmMap,
     * getRootFolder and getServiceInstance rebuild them on next use.
     */
    protected void disconnect() {
        if (serviceInstance != null) {
            serviceInstance.getServerConnection().logout();
            serviceInstance = null;
        }
        vmMap = null;
        hostSystemsByName = new HashMap<>();
        rootFolder = null;
    }

    /**
     * The first getVmMap call may connect and build the whole map. Hosts without VMs are never
     * entered in the map, so they also give the "no virtual machines" error. Templates are
     * excluded, so a template's name gives the "does not exist" error.
     */
    protected VirtualMachine findVirtualMachineByVmDescription(VmTransportObject vmTransportObject)
            throws CloudProviderException {

        if (getVmMap().get(vmTransportObject.getvSphereHost()) == null) {
            throw new CloudProviderException("There are no virtual machines on this host: "
                    + vmTransportObject.getvSphereHost());
        }
        VirtualMachine virtualMachine = getVmMap().get(vmTransportObject.getvSphereHost())
                .get(vmTransportObject.getVmName());

        if (virtualMachine == null) {
            throw new CloudProviderException("Virtual machine " + vmTransportObject.getVmName()
                    + " does not exist on this host: " + vmTransportObject.getvSphereHost());
        }
        return virtualMachine;
    }

    /**
     * Comma-joined hostnames of the selected VMs; the first VM without a hostname or IP makes the
     * whole call throw.
     */
    public String getVmHostNames() throws CloudProviderException {

        StringBuilder hostnames = new StringBuilder();
        for (VmTransportObject vmTransportObject : getSelectedVms()) {
            if (StringUtils.isNotBlank(hostnames.toString())) {
                hostnames.append(",");
            }
            hostnames.append(getVmHostName(vmTransportObject));
        }
        return hostnames.toString();
    }

    public String getVmHostName(String vmDescription) throws CloudProviderException {
        VmTransportObject vmTransportObject = new VmTransportObject(vmDescription);
        return getVmHostName(vmTransportObject);
    }

    /**
     * Prefers the guest hostname and falls back to its IP address, so the result is never blank; a
     * VM with neither, such as one still booting, throws.
     */
    protected String getVmHostName(VmTransportObject vmTransportObject) throws CloudProviderException {

        VirtualMachine virtualMachine = findVirtualMachineByVmDescription(vmTransportObject);

        GuestInfo guestInfo = null;
        try {
            guestInfo = virtualMachine.getGuest();
        } catch (Exception e) {
            throw new CloudProviderException("Virtual machine " + vmTransportObject.getVmName()
                    + " OS info can not be retrieved");
        }
        if (guestInfo == null) {
            throw new CloudProviderException("Virtual machine " + vmTransportObject.getVmName()
                    + " OS info can not be retrieved");
        }

        if (StringUtils.isNotBlank(guestInfo.getHostName())) {
            return guestInfo.getHostName();
        }
        if (StringUtils.isNotBlank(guestInfo.getIpAddress())) {
            return guestInfo.getIpAddress();
        }

        throw new CloudProviderException("Virtual machine " + vmTransportObject.getVmName()
                + " OS hostname or IP can not be retrieved");
    }

    /**
     * Returns the non-template virtual machines of every vSphere host found
     * under the root folder.
     * 
     * @return map of 'host name', map of 'VM name', 'VirtualMachine object'
     * @throws InvalidProperty
     * @throws RuntimeFault
     * @throws RemoteException
     * @throws MalformedURLException
     */
    public Map<String, Map<String, VirtualMachine>> getVMachines() throws InvalidProperty, RuntimeFault,
            RemoteException, MalformedURLException {

        // Local map that shadows the field; getVmMap stores the result into the field.
        Map<String, Map<String, VirtualMachine>> vmMap = new HashMap<>();

        ManagedEntity[] vSphereHosts = new InventoryNavigator(getRootFolder()).searchManagedEntities("HostSystem");

        for (ManagedEntity vSphereHost : vSphereHosts) {

            if (vSphereHost instanceof HostSystem) {
                HostSystem hostSystem = (HostSystem) vSphereHost;
                // Hosts with no VMs are skipped before registration, so they appear neither in
                // hostSystemsByName nor in the returned map.
                if (hostSystem.getVms() == null || hostSystem.getVms().length == 0) {
                    continue;
                }

                hostSystemsByName.put(hostSystem.getName(), hostSystem);
                Map<String, VirtualMachine> vmMapByVSphereHost = new HashMap<>();
                for (VirtualMachine vm : hostSystem.getVms()) {
                    // Only non-templates are kept; a VM whose template flag cannot be read is kept
                    // as well, because isTemplate then returns false.
                    if (false == isTemplate(vm)) {
                        vmMapByVSphereHost.put(vm.getName(), vm);
                    }
                }
                vmMap.put(hostSystem.getName(), vmMapByVSphereHost);
            }
        }

        return vmMap;
    }

    /**
     * Any failure reading the config, including a missing config, is treated as not a template.
     */
    protected boolean isTemplate(VirtualMachine vm) {
        try {
            if (vm.getConfig().isTemplate() == false) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            log.debug("It was not possible to retrieve information if this vm is a template or not.");
            return false;
        }
    }

    /**
     * Compares managed object references by type and value rather than by Java identity; two nulls
     * count as the same, while exactly one null does not.
     */
    public static boolean same(ManagedObject a, ManagedObject b) {
        if ((a != null) && (b != null)) {
            return a.getMOR().getType().equals(b.getMOR().getType())
                    && a.getMOR().get_value().equals(b.getMOR().get_value());
        } else {
            return (a == b);
        }
    }

    /**
     * Clones the domain's template onto the configured host, resource pool and datastore under the
     * description's VM name, then waits until the guest reports a hostname. An existing VM with
     * that name makes the call return true without cloning.
     */
    public boolean createVMMachinesFromVMTemplate(String vmDescription) throws Exception {

        VmTransportObject vmTransportObject = new VmTransportObject(vmDescription);

        String template = vmwareDomain.getTemplateName();
        String host = vmwareDomain.getHost();
        String resourcePool = vmwareDomain.getResourcePool();
        String datastore = vmwareDomain.getDatastore();
        String vm = vmTransportObject.getVmName();

        try {
            // findVirtualMachineByVmDescription throws rather than returning null, so a missing VM
            // always lands in the catch block.
            VirtualMachine foundVmIfExist = findVirtualMachineByVmDescription(vmTransportObject);
            if (foundVmIfExist != null) {
                log.info("Virtual machine " + vmTransportObject.getVmName()
                        + " already exists. VM Creation process will be skipped.");
                return true;
            }
        } catch (Exception e) {
            log.info("Virtual machine " + vmTransportObject.getVmName()
                    + " does not exist. VM Creation process is starting.");
        }

        VirtualMachine vmTemplate = (VirtualMachine) new InventoryNavigator(getRootFolder()).searchManagedEntity(
                "VirtualMachine", template);

        if (vmTemplate == null) {
            throw new CloudProviderException("Unknown virtual machine to use as template: " + template);
        }
        // Also rejects a VM whose template flag cannot be read, since isTemplate reports false in
        // that case.
        if (false == isTemplate(vmTemplate)) {
            throw new CloudProviderException("Virtual machine with name: " + template + " is not marked as template");
        }

        HostSystem targetHost = (HostSystem) new InventoryNavigator(getRootFolder()).searchManagedEntity(
                "HostSystem", host);
        if (targetHost == null) {
            throw new CloudProviderException("Unable to find target host - " + (host != null ? host : "<first available>"));
        }

        // The host's parent is the compute resource that owns the candidate resource pools matched
        // below.
        ComputeResource hostResource = (ComputeResource) targetHost.getParent();
        ManagedEntity rp[] = new InventoryNavigator(getRootFolder()).searchManagedEntities("ResourcePool");
        ResourcePool targetPool = null;
        // No break here, so the last resource pool owned by the host's compute resource wins. When a
        // pool name is configured, only pools with that name are considered.
        for (int i = 0; i < rp.length; i++) {
            ResourcePool r = (ResourcePool) rp[i];
            if (same(r.getOwner(), hostResource) && (resourcePool == null || resourcePool.equals(r.getName()))) {
                targetPool = r;
            }
        }
        // Separates a configured pool name that matched nothing from a host that owns no pool at
        // all.
        if ((targetPool == null) && (resourcePool != null)) {
            throw new CloudProviderException("Can`t find resource pool " + resourcePool);
        } else if (targetPool == null) {
            throw new CloudProviderException("Can`t find at least one resource pool on host " + targetHost.getName());
        }

        Datastore targetDatastore = null;
        Datastore ds[] = targetHost.getDatastores();
        for (int i = 0; i < ds.length; i++) {

            // When a name is configured, the matching datastore is chosen. With no name
            // configured, the first datastore of the host is used.
            if ((datastore == null) || ds[i].getName().equals(datastore)) {
                targetDatastore = ds[i];
                break;
            }
        }

        if ((targetDatastore == null) && (datastore != null)) {
            throw new CloudProviderException("Can`t find datastore " + datastore + " on host " + targetHost.getName());
        }

        log.info("Creating VM from template " + vmTemplate.getName() + " on host " + targetHost.getName()
                + " in datastore " + targetDatastore.getName() + ", resource pool " + targetPool.getName());

        // The relocate spec pins the clone to the chosen pool, host and datastore; powerOn starts
        // the copy, and template false makes it a regular VM.
        VirtualMachineCloneSpec cloneSpec = new VirtualMachineCloneSpec();
        VirtualMachineRelocateSpec spec = new VirtualMachineRelocateSpec();
        spec.setPool(targetPool.getMOR());
        spec.setHost(targetHost.getMOR());
        spec.setDatastore(targetDatastore.getMOR());
        cloneSpec.setLocation(spec);
        cloneSpec.setPowerOn(true);
        cloneSpec.setTemplate(false);

        VirtualMachineConfigSpec config = new VirtualMachineConfigSpec();
        cloneSpec.setConfig(config);

        // With wait set to false runTask returns at once, so clone completion is detected only by
        // the hostname polling that follows. The clone goes into the template's own folder.
        runTask(vmTemplate.cloneVM_Task((Folder) vmTemplate.getParent(), vm, cloneSpec), false);
        // waitForInitialisation returns true or throws. The VM id is then taken from the new VM's
        // managed object reference and stored only on this local transport object.
        if (waitForInitialisation(vmTransportObject)) {
            VirtualMachine createdVM = findVirtualMachineByVmDescription(vmTransportObject);
            if (createdVM.getMOR() != null) {
                vmTransportObject.setVmId(createdVM.getMOR().getVal());
            }
        }

        // Polls a second time, which adds at least one more two-minute settle pause.
        return waitForInitialisation(vmTransportObject);
    }

    /**
     * Blocks on the task only when wait is true and then requires the status "success"; otherwise
     * the task is left running unchecked.
     */
    protected void runTask(Task task, boolean wait) throws MethodFault, RemoteException, InterruptedException,
            CloudProviderException {

        if (wait) {
            String status = task.waitForTask();
            if (!"success".equals(status)) {
                throw new CloudProviderException("Task " + task + " failed: " + status);
            }
        }
    }

    /**
     * Builds the map lazily on first use; any failure, whatever its cause, is reported as a
     * connection timeout or credentials error.
     */
    public Map<String, Map<String, VirtualMachine>> getVmMap() throws CloudProviderException {
        if (vmMap == null) {
            try {
                vmMap = getVMachines();
            } catch (Exception e) {
                throw new CloudProviderException(
                        "ERROR: Connection failed with timeout. Check if your credentials are correct");
            }
        }
        return vmMap;
    }

    /**
     * One description per VM, built from its name, managed object reference value and host name;
     * order follows HashMap iteration and so is not fixed.
     */
    public List<String> convertVmMapToList() throws CloudProviderException {
        List<String> vms = new ArrayList<>();
        for (String vSphereHost : getVmMap().keySet()) {
            Map<String, VirtualMachine> vmMapByHost = getVmMap().get(vSphereHost);
            for (String vmName : vmMapByHost.keySet()) {
                VmTransportObject vmTransportObject = new VmTransportObject(vmName, vmMapByHost.get(vmName).getMOR()
                        .getVal(), vSphereHost);
                vms.add(vmTransportObject.toString());
            }

        }
        return vms;
    }

    /**
     * Logs in on first use with the password decrypted through PluginServiceHelper; the session is
     * kept until disconnect.
     */
    public ServiceInstance getServiceInstance() throws RemoteException, MalformedURLException {
        if (serviceInstance == null) {
            String password = PluginServiceHelper.decryptValue("password", vmwareDomain.getPassword());
            serviceInstance = new ServiceInstance(new URL(vmwareDomain.getVmwareServiceUrl()),
                    vmwareDomain.getUsername(), password, false);
        }
        return serviceInstance;

    }

    /**
     * Cached root of the inventory that every InventoryNavigator search here starts from.
     */
    public Folder getRootFolder() throws RemoteException, MalformedURLException {
        if (rootFolder == null) {
            rootFolder = getServiceInstance().getRootFolder();
        }
        return rootFolder;
    }

    /**
     * Builds descriptions named instanceName-1 to instanceName-N on the configured host, for
     * example web-1, web-2 and web-3 for three servers. A missing server count defaults to 1, and
     * a non-numeric count makes Integer.valueOf throw.
     */
    public List<String> getIntanceNamesToBeCreatedOnDeployment() {

        List<String> instanceHostNames = new ArrayList<>();
        Integer numberOfServers = (vmwareDomain.getNumberOfServers() != null) ? Integer.valueOf(vmwareDomain
                .getNumberOfServers()) : 1;
        for (int i = 1; i <= numberOfServers; i++) {
            VmTransportObject vmTransportObject = new VmTransportObject(vmwareDomain.getInstanceName() + "-" + i,
                    vmwareDomain.getInstanceName(), vmwareDomain.getHost());
            instanceHostNames.add(vmTransportObject.toString());
        }
        return instanceHostNames;
    }

    /**
     * Same splitting as getSelectedVms, but returns the raw description strings without parsing
     * them.
     */
    public List<String> getSelectedVMDescriptions() {

        List<String> selectedVms = new ArrayList<>();
        if (StringUtils.isBlank(vmwareDomain.getVirtualMachines())) {
            return selectedVms;
        }
        String selectedVmsAsArray[] = vmwareDomain.getVirtualMachines().split(",");
        if (selectedVmsAsArray.length == 0) {
            return selectedVms;
        }
        for (String vmDesc : selectedVmsAsArray) {
            selectedVms.add(vmDesc);
        }
        return selectedVms;
    }
}
