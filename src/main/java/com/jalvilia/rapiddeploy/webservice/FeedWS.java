/*
 * Publishes job history as Atom feeds under /feed. The three endpoints fetch current jobs,
 * previous jobs or both for a project, optionally narrowed by server, environment and application.
 * Each passes the jobs to generateFeed with a UI page prefix and a title. generateFeed builds the
 * feed link from the prefix plus the non-blank filters, creates the feed header, turns each
 * JobRequest into an entry that links to its job log stream, and renders the feed as an Atom XML
 * string. An exception raised while building or rendering the feed becomes an error Message
 * response instead of a feed.
 */
package com.jalvilia.rapiddeploy.webservice;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.job.JobRequest;
import com.jalvilia.rapiddeploy.service.job.JobService;
import com.rometools.rome.feed.synd.SyndContent;
import com.rometools.rome.feed.synd.SyndContentImpl;
import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndEntryImpl;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.feed.synd.SyndFeedImpl;
import com.rometools.rome.feed.synd.SyndLink;
import com.rometools.rome.feed.synd.SyndLinkImpl;
import com.rometools.rome.io.FeedException;
import com.rometools.rome.io.SyndFeedOutput;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/feed")
public class FeedWS extends AbstractWebService {
    /**
     * ROME feed type name; it makes SyndFeedOutput write Atom 1.0, matching the Atom media type
     * the endpoints declare.
     */
    private final String DEFAULT_FEED_TYPE = "atom_1.0";

    @Inject
    protected JobService jobService;

    /**
     * The job list is fetched while the arguments are evaluated, before generateFeed runs, so a
     * failure in jobService escapes this method instead of becoming an error message.
     */
    @GetMapping(value = "{projectName}/list/previous/jobs", produces = { MediaType.APPLICATION_ATOM_XML_VALUE})
    public ResponseEntity<?> listPreviousJobsFeed(
        @PathVariable(value = "projectName") final String projectName,
        @RequestParam(value = "serverName", required = false) String serverName,
        @RequestParam(value = "environmentName", required = false) String environmentName,
        @RequestParam(value = "applicationName", required = false) String applicationName) throws Exception {
        // The previous-jobs prefix already ends in "tabIndex=1&", so the first filter parameter is
        // appended directly after it.
        return generateFeed(req.getContextPath() + "/ui/secured/job/view-previous-jobs.xhtml?tabIndex=1&", "Previous Job List for Project: " + projectName,
            jobService.listPreviousJobs(projectName, serverName, environmentName, applicationName),
            projectName, serverName, environmentName, applicationName);
    }

    @GetMapping(value = "{projectName}/list/running/jobs", produces = { MediaType.APPLICATION_ATOM_XML_VALUE})
    public ResponseEntity<?> listRunningJobsFeed(
        @PathVariable(value = "projectName") final String projectName,
        @RequestParam(value = "serverName", required = false) String serverName,
        @RequestParam(value = "environmentName", required = false) String environmentName,
        @RequestParam(value = "applicationName", required = false) String applicationName)
        throws Exception {
        // This prefix ends in "?", so the filters follow directly as the query string.
        return generateFeed(req.getContextPath() + "/ui/secured/job/view-running-jobs.xhtml?", "Running Job List for Project: " + projectName,
            jobService.listCurrentJobs(projectName, serverName, environmentName, applicationName), projectName, serverName, environmentName, applicationName);
    }

    @GetMapping(value = "{projectName}/list/jobs", produces = { MediaType.APPLICATION_ATOM_XML_VALUE})
    public ResponseEntity<?> listJobsFeed(
        @PathVariable(value = "projectName") final String projectName,
        @RequestParam(value = "serverName", required = false) final String serverName,
        @RequestParam(value = "environmentName", required = false) final String environmentName,
        @RequestParam(value = "applicationName", required = false) final String applicationName)
            throws Exception {

       // Current jobs come first and previous jobs are appended to the same collection, so the
       // feed entries keep that order: current, then previous.
       Collection<JobRequest> jobs = jobService.listCurrentJobs(projectName, serverName, environmentName, applicationName);

       jobs.addAll(jobService.listPreviousJobs(projectName, serverName, environmentName, applicationName));

       // The combined feed links to the previous-jobs page, the same target that
       // listPreviousJobsFeed uses.
       return generateFeed(req.getContextPath() + "/ui/secured/job/view-previous-jobs.xhtml?tabIndex=1&", "Job List for Project: " + projectName,
           jobs, projectName, serverName, environmentName, applicationName);
    }

    private ResponseEntity<?> generateFeed(String urlPrefix, String feedTitle, Collection<JobRequest> requests,
            String projectName, String serverName, String environmentName, String applicationName) {
        try {
            // The URL is built once so that the feed link and its self link share it.
            String url = getUrlSuffix(urlPrefix, projectName, serverName, environmentName, applicationName);
            SyndFeed feed = createFeed(feedTitle, url);
            return convertToFeed(feed, requests);
        } catch (Exception e) {
            List<Message> msgs = new ArrayList<Message>();
            msgs.add(new Message(Severity.ERROR, feedTitle, e.getMessage(), e));
            return convertMessages(feedTitle, msgs);
        }
    }

    /**
     * Appends each non-blank filter as name=value with a URL-encoded value, placing "&" only
     * between parameters. Example: prefix "...view-running-jobs.xhtml?", project "My App", server
     * "s1" and a blank environment and application give
     * "...view-running-jobs.xhtml?projectName=My+App&serverName=s1". If all four are blank, the
     * prefix is returned unchanged.
     */
    private String getUrlSuffix(String url, String projectName, String serverName, String environmentName, String applicationName) {
        StringBuffer bufferUrl = new StringBuffer(url);
        // Records whether a parameter has been written yet, so the next one knows to prepend the
        // "&" separator.
        boolean isAttribute = false;
        if (StringUtils.isNotBlank(projectName)) {
            bufferUrl.append("projectName=").append(encodeParam(projectName));
            isAttribute = true;
        }
        if (StringUtils.isNotBlank(serverName)) {
            if (isAttribute) {
                bufferUrl.append("&");
            }
            bufferUrl.append("serverName=").append(encodeParam(serverName));
            isAttribute = true;
        }
        if (StringUtils.isNotBlank(environmentName)) {
            if (isAttribute) {
                bufferUrl.append("&");
            }
            bufferUrl.append("environmentName=").append(encodeParam(environmentName));
            isAttribute = true;
        }
        if (StringUtils.isNotBlank(applicationName)) {
            if (isAttribute) {
                bufferUrl.append("&");
            }
            bufferUrl.append("applicationName=").append(encodeParam(applicationName));
        }
        return bufferUrl.toString();
    }

    /**
     * String.valueOf turns null into the text "null", so a missing field shows as null in the
     * entry instead of throwing.
     */
    private String escapeHtml(Object value) {
        return StringEscapeUtils.escapeHtml4(String.valueOf(value));
    }

    /**
     * Encodes in UTF-8 form style, so spaces become "+" and "&" becomes "%26"; this keeps a filter
     * value from splitting the query string.
     */
    private String encodeParam(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private SyndFeed createFeed(String title, String urlSuffix) {
        SyndFeed feed = new SyndFeedImpl();
        feed.setFeedType(DEFAULT_FEED_TYPE);
        feed.setTitle(title);
        feed.setAuthor("RapidDeploy");
        // The server URL plus the built suffix gives an absolute link; the same value is used for
        // the feed link and for the self link below.
        feed.setLink(getServerUrl() + urlSuffix);

        List<SyndLink> links = new ArrayList<SyndLink>();
        SyndLink link = new SyndLinkImpl();
        link.setHref(getServerUrl() + urlSuffix);
        link.setTitle(title);
        link.setRel("self");
        links.add(link);
        feed.setLinks(links);
        feed.setDescription("This feed has been created by RapidDeploy");
        return feed;
    }

    private ResponseEntity<?> convertToFeed(SyndFeed feed, Collection<JobRequest> requests) throws IOException, FeedException {

        // Sized to the number of requests, since each request yields exactly one entry.
        List<SyndEntry> entries = new ArrayList<SyndEntry>(requests.size());
        for (JobRequest request : requests) {
            // Create a SyndEntry
            SyndEntry entry = new SyndEntryImpl();
            // The entry title is the project name, a dash, then the name of the status enum
            // constant.
            entry.setTitle(JobRequest.getProjectName(request) + " - " + request.getStatus().name());
            List<SyndLink> links = new ArrayList<SyndLink>();
            SyndLink link = new SyndLinkImpl();
            link.setType("text/plain");
            String logUrl = "";
            String entryTitle = "";
            // Each entry points at the log stream for its job id; with id 42, the link ends in
            // "/ws/streamer/job/log/42".
            logUrl = getServerUrl() + req.getContextPath() + "/ws/streamer/job/log/" + String.valueOf(request.getId());
            entryTitle = JobRequest.getProjectName(request) + " - " + request.getStatus().name();
            link.setHref(logUrl);
            link.setTitle(entryTitle);
            link.setRel("self");
            links.add(link);
            entry.setLink(logUrl);
            entry.setLinks(links);
            // The request date serves as both the published date and the updated date.
            entry.setPublishedDate(request.getRequestDate());
            entry.setUpdatedDate(request.getRequestDate());
            entry.setAuthor(request.getUserName());

            // Create a SyndContent for a SyndEntry
            SyndContent description = new SyndContentImpl();
            description.setType("text/html");
            // The entry body is an HTML list of status icon, server name, host, installation,
            // configuration, version, deployer and log link; the descriptive fields and the log
            // URL pass through escapeHtml before being embedded.
            description.setValue(
                "<ul><li>Status - <img title=\"" + request.getStatus().name() + "\" alt=\"" + request.getStatus().name() + "\" src=\"" + getServerUrl() + req.getContextPath() + "/ui/jakarta.faces.resource/app/images/" + request.getStatus().name() + ".png\">" +
                    "</li><li>Server Name - " + escapeHtml(JobRequest.getServerDisplayName(request)) + "</li><li>Server Host - " + escapeHtml(JobRequest.getServerHostName(request)) + "</li><li>Installation - " + escapeHtml(JobRequest.getEnvironmentName(request))
                    + "</li><li>Configuration - " + escapeHtml(JobRequest.getApplicationName(request)) + "</li><li>Version - " + escapeHtml(JobRequest.getVersion(request)) + "</li><li>Deployer - " + escapeHtml(request.getUserName())
                    + "</li><li>Log file - <a href=\"" + escapeHtml(logUrl) + "\"><span base=\"" + escapeHtml(logUrl) + "\">" + escapeHtml(entryTitle) + "</span></a></li></ul>");
            entry.setDescription(description);

            entries.add(entry);
        }
        feed.setEntries(entries);

        // The feed is rendered into memory and returned as the response body string.
        Writer writer = new StringWriter();
        try {
            SyndFeedOutput output = new SyndFeedOutput();
            output.output(feed, writer);

            // The content type is set explicitly to Atom XML on the successful response.
            return ResponseEntity.ok().contentType(MediaType.APPLICATION_ATOM_XML).body(writer.toString());
        } finally {
            // Runs whether or not output succeeds; an IOException or FeedException still
            // propagates to the catch in generateFeed.
            IOUtils.closeQuietly(writer);
        }

    }
}
