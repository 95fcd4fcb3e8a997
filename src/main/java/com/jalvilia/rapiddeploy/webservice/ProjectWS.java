/*
 * Exposes project administration under /project: listing and fetching projects; creating,
 * updating, copying and deleting them; managing project environments keyed by server, environment
 * and application; setting data-dictionary variables; starting a CM operation; committing to SCM;
 * and importing or exporting a project as a zip. Every handler takes the Authorization header and
 * hands its work, as an anonymous Callable, to the inherited callService or callObjectService with
 * an operation name. Callables returning a list of Message go to callService, and those building
 * their own ResponseEntity go to callObjectService. The Callables delegate to the three injected
 * services, and the controller keeps no per-request state in fields.
 */
package com.jalvilia.rapiddeploy.webservice;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Project;
import com.jalvilia.rapiddeploy.domain.deploy.Projects;
import com.jalvilia.rapiddeploy.service.admin.ProjectService;
import com.jalvilia.rapiddeploy.service.environment.EnvironmentPromotionService;
import com.jalvilia.rapiddeploy.service.environment.EnvironmentValidationService;

import jakarta.inject.Inject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Spring prefers literal path segments over template variables, so GET /project/list reaches
 * listProjects rather than listProject, and a project named list cannot be fetched through the
 * {projectName} route.
 */
@RestController
@RequestMapping("/project")
public class ProjectWS extends AbstractWebService {

    /**
     * Handles most project operations, including load, create, update, copy, delete, environment
     * changes, SCM commit, import and export.
     */
    @Inject
    protected ProjectService projectService;

    /**
     * Used only by the two data-dictionary variable endpoints.
     */
    @Inject
    protected EnvironmentPromotionService environmentPromotionService;

    /**
     * Used only by commitToScm, to validate and load the project before it is committed.
     */
    @Inject
    protected EnvironmentValidationService environmentValidationService;

    @GetMapping(value = "list", produces = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
    public ResponseEntity<?> listProjects(@RequestHeader(HttpHeaders.AUTHORIZATION) String basicAuth) throws Exception {
        // The Callable builds the full response itself, so this goes through callObjectService
        // rather than callService.
        return callObjectService(basicAuth, "listProjects", new Callable<ResponseEntity<?>>() {
            @Override
            public ResponseEntity<?> call() throws Exception {
                // The list from findAll is wrapped in a Projects object, so the XML or JSON body
                // has that wrapper as its root instead of a bare list.
                return ResponseEntity.ok(new Projects(projectService.findAll(true)));
            }
        });
    }

    @GetMapping(value = "{projectName}", produces = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
    public ResponseEntity<?> listProject(@RequestHeader(HttpHeaders.AUTHORIZATION) String basicAuth,
            @PathVariable("projectName") final String projectName) throws Exception {
        return callObjectService(basicAuth, "listProject", new Callable<ResponseEntity<?>>() {
            @Override
            public ResponseEntity<?> call() throws Exception {
                // Loads with the same flag combination that copyProject uses for its source
                // project.
                return ResponseEntity.ok(projectService.loadProjectByName(projectName, true, false, false));
            }
        });
    }

    @PutMapping(value = "create", consumes = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
    public ResponseEntity<?> createProject(@RequestHeader(HttpHeaders.AUTHORIZATION) String basicAuth,
            @RequestBody final Project project,
            @RequestParam(value = "createDirectories", required = false) final Boolean createDirectories) {
        return callService(basicAuth, "createProject", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                // createDirectories is optional: without it no directories are created.
                return projectService.createProject(project, Boolean.TRUE.equals(createDirectories));
            }
        });
    }

    @PutMapping(value = "update", consumes = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
    public ResponseEntity<?> updateProject(@RequestHeader(HttpHeaders.AUTHORIZATION) String basicAuth,
            @RequestBody final Project project,
            @RequestParam(value = "createDirectories", required = false) final Boolean createDirectories,
            @RequestParam(value = "logLevel", required = false) final String logLevel) {
        return callService(basicAuth, "updateProject", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                // Unlike createProject, createDirectories is passed on unconverted, so an absent
                // parameter reaches updateProject as null; logLevel is likewise null when omitted.
                return projectService.updateProject(project, createDirectories, logLevel);
            }
        });
    }

    /**
     * The project in the path is the source, and the request body is the new project, which
     * receives the source's orchestration before the copy.
     */
    @PutMapping(value = "{projectName}/copy", consumes = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
    public ResponseEntity<?> copyProject(@RequestHeader(HttpHeaders.AUTHORIZATION) String basicAuth,
            @PathVariable("projectName") final String projectName, @RequestBody final Project project) {
        return callService(basicAuth, "copyProject", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                // Must run first because the source project supplies both the orchestration set on
                // the new project and the third argument to copyProject.
                Project oldProject = projectService.loadProjectByName(projectName, true, false, false);
                // Overwrites whatever orchestration the request body carried, so the copy always
                // inherits the source's orchestration.
                project.setOrchestration(oldProject.getOrchestration());
                return projectService.copyProject(project, true, oldProject);
            }
        });
    }

    /**
     * Deletes by the project name in the path; the request has no body.
     */
    @DeleteMapping(value = "{projectName}/delete")
    public ResponseEntity<?> deleteProject(@RequestHeader(HttpHeaders.AUTHORIZATION) String basicAuth,
            @PathVariable("projectName") final String projectName) {

        return callService(basicAuth, "deleteProject", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                return projectService.deleteProject(projectName);
            }
        });
    }

    @GetMapping(value = "{projectName}/discover")
    public ResponseEntity<?> discoverProject(@RequestHeader(HttpHeaders.AUTHORIZATION) String basicAuth,
            @PathVariable("projectName") final String projectName) {

        return callService(basicAuth, "discoverProject", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                // The discover endpoint is served by importEnvironmentConfiguration for the named
                // project.
                return projectService.importEnvironmentConfiguration(projectName);
            }
        });
    }

    /**
     * The listing comes back as a List of Message through callService, unlike the project
     * listings, which return domain objects through callObjectService.
     */
    @GetMapping(value = "{projectName}/list")
    public ResponseEntity<?> listProjectEnvironments(@RequestHeader(HttpHeaders.AUTHORIZATION) String basicAuth,
            @PathVariable("projectName") final String projectName) {
        return callService(basicAuth, "listProjectEnvironments", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                return projectService.listProjectEnvironments(projectName);
            }
        });
    }

    /**
     * All four path segments are required, and a request missing any of them does not match this
     * mapping.
     */
    @PutMapping(value = "{projectName}/create/{serverName}/{environmentName}/{applicationName}")
    public ResponseEntity<?> createProjectEnvironment(@RequestHeader(HttpHeaders.AUTHORIZATION) String basicAuth,
            @PathVariable("projectName") final String projectName, @PathVariable("serverName") final String serverName,
            @PathVariable("environmentName") final String environmentName, @PathVariable("applicationName") final String applicationName) {

        return callService(basicAuth, "createProjectEnvironment", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                // A new empty ArrayList is created for the last argument on each request, so no
                // list is shared between calls.
                return projectService.createProjectEnvironment(projectName, serverName, environmentName, applicationName, new ArrayList<>());
            }
        });
    }

    /**
     * Uses the same four path segments as createProjectEnvironment, under delete instead of
     * create.
     */
    @DeleteMapping(value = "{projectName}/delete/{serverName}/{environmentName}/{applicationName}")
    public ResponseEntity<?> deleteProjectEnvironment(@RequestHeader(HttpHeaders.AUTHORIZATION) String basicAuth,
            @PathVariable("projectName") final String projectName, @PathVariable("serverName") final String serverName,
            @PathVariable("environmentName") final String environmentName, @PathVariable("applicationName") final String applicationName) {

        return callService(basicAuth, "deleteProjectEnvironment", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                return projectService.deleteProjectEnvironment(projectName, serverName, environmentName, applicationName);
            }
        });
    }

    /**
     * The source environment is named by the path, and the new names come from query parameters.
     */
    @PutMapping(value = "{projectName}/clone/{serverName}/{environmentName}/{applicationName}")
    public ResponseEntity<?> cloneProjectEnvironment(@RequestHeader(HttpHeaders.AUTHORIZATION) String basicAuth,
            @PathVariable("projectName") final String projectName, @PathVariable("serverName") final String serverName,
            @PathVariable("environmentName") final String environmentName, @PathVariable("applicationName") final String applicationName,
            @RequestParam(value = "newServerName", required = false) final String newServerName,
            @RequestParam(value = "newEnvironmentName", required = false) final String newEnvironmentName,
            @RequestParam(value = "newApplicationName", required = false) final String newApplicationName) {

        return callService(basicAuth, "cloneProjectEnvironment", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                // newServerName, newEnvironmentName and newApplicationName are optional and reach
                // the service as null when absent; the fifth and last arguments are always passed
                // as null.
                return projectService.cloneProjectEnvironment(projectName, serverName, environmentName, applicationName, null, newServerName, newEnvironmentName,
                        newApplicationName, null);
            }
        });
    }

    /**
     * key and value are optional and may reach the service as null; encrypt defaults to false, so
     * a request carrying only key and value passes encrypt as false.
     */
    @PutMapping(value = "{projectName}/dictionary/variable/createOrUpdate/{serverName}/{environmentName}/{applicationName}")
    public ResponseEntity<?> createOrUpdateDataDictionaryVariable(@RequestHeader(HttpHeaders.AUTHORIZATION) String basicAuth,
            @PathVariable("projectName") final String projectName, @PathVariable("serverName") final String serverName,
            @PathVariable("environmentName") final String environmentName, @PathVariable("applicationName") final String applicationName,
            @RequestParam(value = "key", required = false) final String key, @RequestParam(value = "value", required = false) final String value,
            @RequestParam(value = "encrypt", defaultValue = "false") final boolean encrypt) {

        return callService(basicAuth, "createOrUpdateDataDictionaryVariable", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                return environmentPromotionService.createOrUpdateDataDictionaryVariable(projectName, serverName, environmentName, applicationName, key, value,
                        encrypt);
            }
        });
    }

    /**
     * Delegates for the named project; no request body is read even though the verb is PUT.
     */
    @PutMapping(value = "{projectName}/startCmOperation")
    public ResponseEntity<?> startCmOperation(@RequestHeader(HttpHeaders.AUTHORIZATION) String basicAuth, @PathVariable("projectName") final String projectName) {

        return callService(basicAuth, "startCmOperation", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                return projectService.startCmOperation(projectName);
            }
        });
    }

    /**
     * Takes only the project name; the project committed is the one that validation returns, not a
     * request body.
     */
    @PutMapping(value = "{projectName}/commitToScm")
    public ResponseEntity<?> commitToScm(@RequestHeader(HttpHeaders.AUTHORIZATION) String basicAuth, @PathVariable("projectName") final String projectName) {

        return callService(basicAuth, "commitToScm", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                // Validation runs before the commit and returns the Project that is committed; if
                // it throws, commitToScm is never called.
                Project project = environmentValidationService.validateProject(projectName, false);
                return projectService.commitToScm(project);
            }
        });
    }

    /**
     * Takes the same parameters and defaults as createOrUpdateDataDictionaryVariable but calls the
     * service's NoSCM variant.
     */
    @PutMapping(value = "{projectName}/dictionary/variable/createOrUpdateNoScm/{serverName}/{environmentName}/{applicationName}")
    public ResponseEntity<?> createOrUpdateDataDictionaryVariableNoSCM(@RequestHeader(HttpHeaders.AUTHORIZATION) String basicAuth,
            @PathVariable("projectName") final String projectName, @PathVariable("serverName") final String serverName,
            @PathVariable("environmentName") final String environmentName, @PathVariable("applicationName") final String applicationName,
            @RequestParam(value = "key", required = false) final String key, @RequestParam(value = "value", required = false) final String value,
            @RequestParam(value = "encrypt", defaultValue = "false") final boolean encrypt) {

        return callService(basicAuth, "createOrUpdateDataDictionaryVariableNoSCM", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                return environmentPromotionService.createOrUpdateDataDictionaryVariableNoSCM(projectName, serverName, environmentName, applicationName, key, value,
                        encrypt);
            }
        });
    }

    /**
     * The whole zip upload is read into memory as a byte array before it is written out.
     */
    @PutMapping(value = "import", consumes = "application/zip")
    public ResponseEntity<?> importProject(@RequestHeader(HttpHeaders.AUTHORIZATION) String basicAuth, @RequestBody final byte[] zipBytes) {
        return callService(basicAuth, "importProject", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                // importProject takes a File, so the bytes are copied to a temporary file with the
                // rd-import- prefix and .zip suffix in the default temp directory.
                File tmp = File.createTempFile("rd-import-", ".zip");
                try {
                    // The inner try-with-resources closes the stream, flushing every byte, before
                    // importProject reads the file.
                    try (FileOutputStream out = new FileOutputStream(tmp)) {
                        IOUtils.write(zipBytes, out);
                    }
                    return projectService.importProject(tmp);
                } finally {
                    // Runs whether the import returns or throws, so the temporary file is removed
                    // either way; the boolean result of delete is ignored.
                    tmp.delete();
                }
            }
        });
    }

    @GetMapping(value = "{projectName}/export", produces = "application/zip")
    public ResponseEntity<?> exportProject(@RequestHeader(HttpHeaders.AUTHORIZATION) String basicAuth, @PathVariable("projectName") final String projectName)
            throws Exception {
        // Unlike the other export-style calls, this builds its own ResponseEntity so it can set a
        // header, which is why it uses callObjectService.
        return callObjectService(basicAuth, "exportProject", new Callable<ResponseEntity<?>>() {
            @Override
            public ResponseEntity<?> call() throws Exception {
                // For a project named billing the header is attachment; filename=billing.zip, and
                // the value from exportProject goes through the inherited readBytesAndClose, whose
                // result becomes the body.
                return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + projectName + ".zip").body(readBytesAndClose(projectService.exportProject(projectName)));
            }
        });
    }
}
