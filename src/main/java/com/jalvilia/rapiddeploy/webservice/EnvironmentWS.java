/*
 * Exposes environment create, update, delete and lookup over HTTP under /environment. Each handler
 * passes the caller's Authorization header, an operation label and a Callable holding the actual
 * EnvironmentService call to an inherited helper. The write endpoints give callService a Callable
 * that returns service Messages. The read endpoints give callObjectService a Callable that builds
 * the whole ResponseEntity itself. Both read endpoints null out the deployment components of each
 * loaded environment before returning it, so those responses carry no deployment components.
 */
package com.jalvilia.rapiddeploy.webservice;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Environment;
import com.jalvilia.rapiddeploy.domain.deploy.Environments;
import com.jalvilia.rapiddeploy.service.admin.EnvironmentService;

import jakarta.inject.Inject;

import java.util.List;
import java.util.concurrent.Callable;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/environment")
public class EnvironmentWS extends AbstractWebService {
    /**
     * Field-injected, so it is set only after the container builds the controller; the anonymous
     * Callables read it when they run, not when they are created.
     */
    @Inject
    protected EnvironmentService environmentService;

    /**
     * PUT /environment/create takes an XML or JSON Environment body, which the anonymous Callable
     * captures and passes unchanged to the service.
     */
    @PutMapping(value = "create", consumes = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
    public ResponseEntity<?> createEnvironment(@RequestHeader(value = "Authorization") String authorization,
            @RequestBody Environment environment) {
        return callService(authorization, "createEnvironment", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                return environmentService.createEnvironment(environment);
            }
        });
    }

    /**
     * Same shape as create, routed to updateEnvironment; the posted Environment is the only input,
     * with nothing taken from the path.
     */
    @PutMapping(value = "update", consumes = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
    public ResponseEntity<?> updateEnvironment(@RequestHeader(value = "Authorization") String authorization,
            @RequestBody Environment environment) {
        return callService(authorization, "updateEnvironment", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                return environmentService.updateEnvironment(environment);
            }
        });
    }

    /**
     * The environment is addressed by server display name and environment name from the path; both
     * are final so the anonymous Callable can capture them.
     */
    @DeleteMapping(value = "{serverDisplayName}/{environmentName}/delete",
            consumes = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
    public ResponseEntity<?> deleteEnvironment(@RequestHeader(value = "Authorization") String authorization,
            @PathVariable(value = "serverDisplayName") final String serverDisplayName,
            @PathVariable(value = "environmentName") final String environmentName) {
        return callService(authorization, "deleteEnvironment", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                return environmentService.deleteEnvironment(serverDisplayName, environmentName);
            }
        });
    }

    /**
     * Lists the environments of one server and returns them wrapped in an Environments holder
     * rather than as a bare list.
     */
    @GetMapping(value = "{serverDisplayName}/list", produces = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
    public ResponseEntity<?> listEnvironments(@RequestHeader(value = "Authorization") String authorization,
            @PathVariable(value = "serverDisplayName") final String serverDisplayName)
            throws Exception {
        return callObjectService(authorization, "listEnvironments", new Callable<ResponseEntity<?>>() {
            @Override
            public ResponseEntity<?> call() throws Exception {
                List<Environment> environments = environmentService.loadEnvironmentsByServerDisplayName(serverDisplayName);
                //clean up the deployment components
                if (environments != null && !environments.isEmpty()) {
                    for (Environment environment : environments) {
                        // Deployment components are dropped on each loaded environment, so the
                        // response carries only the environment's own data.
                        environment.setDeploymentComponents(null);
                    }
                }

                return ResponseEntity.ok(new Environments(environments));
            }
        });
    }

    @GetMapping(value = "{serverDisplayName}/{environmentName}", produces = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
    public ResponseEntity<?> listEnvironment(@RequestHeader(value = "Authorization") String authorization,
            @PathVariable(value = "serverDisplayName") final String serverDisplayName,
            @PathVariable(value = "environmentName") final String environmentName)
            throws Exception {
        return callObjectService(authorization, "listEnvironments", new Callable<ResponseEntity<?>>() {
            @Override
            public ResponseEntity<?> call() throws Exception {
                // The environment name comes first and the server display name second, the reverse
                // of the path order; the third argument is passed as false.
                Environment environment = environmentService.loadEnvironmentByDisplayNameAndServerName(environmentName, serverDisplayName, false);
                if (environment != null) {
                    environment.setDeploymentComponents(null);
                }
                // When no environment matches, this still answers 200 with an empty body.
                return ResponseEntity.ok(environment);
            }
        });

    }
}
