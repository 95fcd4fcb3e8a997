/*
 * Rewrites a web server plugin XML file so that the PrimaryServers of one ServerCluster keep only
 * the servers named in the clones parameter, and writes the result to a separate file. runTask
 * calls getResourceList to load the three parameters into fields and parses the input with
 * external entity resolution switched off. It then derives the cluster name from the first clone,
 * prunes the matching cluster and writes the whole document to newFileLocation.
 */
package com.jalvilia.rapiddeploy.orchestration.tasks;

import com.jalvilia.rapiddeploy.orchestration.core.AbstractWebSphereBinaryTask;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

/**
 * This class removes servers that are not listed in the clones from the
 * PrimaryServers of the matching ServerCluster in a plugin XML file
 */
public class ConfigIHSPluginPrimaryServersTask extends AbstractWebSphereBinaryTask {

    private static final Log log = LogFactory.getLog(ConfigIHSPluginPrimaryServersTask.class);

    private String           fileLocation;
    private String           newFileLocation;
    /**
     * Space-separated server names. The first name also encodes the cluster name in the parts
     * between its first and last underscore-separated parts.
     */
    private String           clones;

    public ConfigIHSPluginPrimaryServersTask() {

        getRequiredTaskParams().add("clones");
        getRequiredTaskParams().add("fileLocation");
        getRequiredTaskParams().add("newFileLocation");

    }

    // ==================================================================
    /*
     * runTask
     */
    public void runTask(Map<String, Object> jobParameterMap) throws Throwable {

        // Fills fileLocation, clones and newFileLocation, which everything below reads.
        getResourceList();

        File input = new File(fileLocation);
        File newFile = new File(newFileLocation);

        // create a new SAXBuilder
        SAXBuilder ltheSAX = new SAXBuilder();
        // do not resolve external entities
        ltheSAX.setFeature("http://xml.org/sax/features/external-general-entities", false);
        ltheSAX.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        // build the XML document
        Document mdocXML = ltheSAX.build(input);

        // Get the cluster name
        String[] stripped = clones.split(" ")[0].split("_");
        // The first and last underscore parts are dropped: node1_web_cluster_01 splits into node1,
        // web, cluster and 01, which gives web_cluster. A first clone with exactly two parts gives
        // just the second part, and one without an underscore throws
        // ArrayIndexOutOfBoundsException here.
        String clusterName = stripped[1];
        for (int i = 2; i < stripped.length - 1; i++) {
            clusterName += "_" + stripped[i];
        }

        getLog().debug("Cluster Name: [" + clusterName + "].");

        // Find all ServerCluster elements
        List<Element> children = mdocXML.getRootElement().getChildren("ServerCluster");
        getLog().debug("Number of ServerCluster (children): " + children.size());

        // --------------------------------------------------------------------
        // Collect the Server elements of the PrimaryServers
        // element in the matching child
        // --------------------------------------------------------------------

        Set<Element> primaryServers = new HashSet<>();

        // --------------------------------------------------------------------
        // Search for a matching ServerCluster Element
        // --------------------------------------------------------------------
        for (Element child : children) {
            getLog().debug("Found cluster: " + (child.getAttribute("Name")));
            // Only the first cluster whose Name equals the derived name is used; the break skips
            // any later clusters with the same name.
            if (child.getAttribute("Name").getValue().equals(clusterName)) {
                getLog().debug("Matched cluster: " + (child.getAttribute("Name")));
                // The servers are copied into a separate set, so removing them from their parent
                // below does not change the live JDOM child list while it is being iterated.
                primaryServers.addAll(child.getChild("PrimaryServers").getChildren("Server"));
                break;
            }
        }

        // Loop through observed servers and remove unknown clones
        for (Element server : primaryServers) {
            // Each server name is compared exactly against every clone, not just the first, so a
            // server is kept if it appears anywhere in the clones list.
            if (!Arrays.asList(clones.split(" ")).contains(server.getAttribute("Name").getValue())) {
                getLog().debug("Found unmatched server: " + server.getAttribute("Name").getValue());
                server.getParent().removeContent(server);

            }
        }

        getLog().debug(newFile.getAbsoluteFile());
        getLog().debug(new XMLOutputter().outputString(mdocXML));
        // FileWriter replaces any existing file at newFileLocation. The content comes from a
        // default XMLOutputter, which uses raw formatting.
        FileWriter fw = new FileWriter(newFile.getAbsoluteFile());
        BufferedWriter bw = new BufferedWriter(fw);

        try {
            bw.write(new XMLOutputter().outputString(mdocXML));
        } finally {
            // Closing the BufferedWriter first flushes its buffer into fw before fw itself is
            // closed.
            IOUtils.closeQuietly(bw);
            IOUtils.closeQuietly(fw);
        }
    }

    // ===================================================================
    /**
     * getResourceList
     * 
     * Gather resources from TMS for the running servers.
     * 
     * @throws Exception
     */
    void getResourceList() throws Exception {

        // =============================================================
        // Required Parameters
        // =============================================================
        if (!hasRequiredTaskParams()) {
            getLog().error("Task [" + getTaskName() + "]...FAILED...With the following exception.");
            throw new Exception("Not all required parameters have been provided to this task.");
        }

        // hasRequiredTaskParams checks only that these parameters are present; their values are
        // not validated any further.
        fileLocation = getTaskParameterAsString("fileLocation");
        clones = getTaskParameterAsString("clones");
        newFileLocation = getTaskParameterAsString("newFileLocation");

    }

    @Override
    protected Log getLog() {
        return log;
    }
}
