package com.jalvilia.rapiddeploy.plugins.cloudprovider.vmware;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One virtual machine of a vSphere host, as the description text "name [id] [host]" that the
 * VMware domain keeps in its comma separated list of selected VMs. A text not in that form is
 * taken as the VM name alone.
 */
public class VmTransportObject {

    private static final Pattern DESCRIPTION = Pattern.compile("^(.*) \\[(.*)\\] \\[(.*)\\]$");

    private String vmName;
    private String vmId;
    private String vSphereHost;

    public VmTransportObject(String vmDescription) {
        Matcher matcher = DESCRIPTION.matcher(vmDescription);
        if (matcher.matches()) {
            this.vmName = matcher.group(1);
            this.vmId = matcher.group(2);
            this.vSphereHost = matcher.group(3);
        } else {
            this.vmName = vmDescription;
        }
    }

    public VmTransportObject(String vmName, String vmId, String vSphereHost) {
        this.vmName = vmName;
        this.vmId = vmId;
        this.vSphereHost = vSphereHost;
    }

    public String getVmName() {
        return vmName;
    }

    public String getvSphereHost() {
        return vSphereHost;
    }

    public void setVmId(String vmId) {
        this.vmId = vmId;
    }

    @Override
    public String toString() {
        return vmName + " [" + vmId + "] [" + vSphereHost + "]";
    }
}
