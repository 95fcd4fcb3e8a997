/*
 * Exposes server administration under /server: creating and updating a server from an XML or JSON
 * body, deleting one by display name, listing all servers and fetching one by display name. Each
 * handler passes the Authorization header, an operation name and an anonymous Callable to the
 * inherited callService, for calls that return a list of Message, or to callObjectService, for
 * calls that build a ResponseEntity. Both read endpoints pass every returned Server through
 * nullObjects, so their responses carry no environments collection.
 */
package com.jalvilia.rapiddeploy.webservice;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.deploy.Server;
import com.jalvilia.rapiddeploy.domain.deploy.Servers;
import com.jalvilia.rapiddeploy.service.admin.ServerService;

import jakarta.inject.Inject;

import java.util.List;
import java.util.concurrent.Callable;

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
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/server")
public class ServerWS extends AbstractWebService {

    /**
     * The only service this controller calls; every Callable delegates to it.
     */
    @Inject
    protected ServerService serverService;

    @PutMapping(value = "create", consumes = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
    public ResponseEntity<?> createServer(@RequestHeader(HttpHeaders.AUTHORIZATION) String basicAuth, @RequestBody final Server server) {
        return callService(basicAuth, "createServer", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                return serverService.createServer(server);
            }
        });
    }

    @PutMapping(value = "update", consumes = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
    public ResponseEntity<?> updateServer(@RequestHeader(HttpHeaders.AUTHORIZATION) String basicAuth, @RequestBody final Server server) {
        return callService(basicAuth, "updateServer", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                return serverService.updateServer(server);
            }
        });
    }

    /**
     * The server is named by its display name in the path, not by an identifier in a body.
     */
    @DeleteMapping(value = "{serverDisplayName}/delete", consumes = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
    public ResponseEntity<?> deleteServer(@RequestHeader(HttpHeaders.AUTHORIZATION) String basicAuth, @PathVariable("serverDisplayName") final String serverDisplayName) {
        return callService(basicAuth, "deleteServer", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                return serverService.deleteServer(serverDisplayName);
            }
        });
    }

    @GetMapping(value = "list", produces = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
    public ResponseEntity<?> listServers(@RequestHeader(HttpHeaders.AUTHORIZATION) String basicAuth) throws Exception {
        return callObjectService(basicAuth, "listServers", new Callable<ResponseEntity<?>>() {
            @Override
            public ResponseEntity<?> call() throws Exception {
                // A null or empty list skips the loop and is still wrapped in Servers, so
                // ResponseEntity.ok yields a 200 either way.
                List<Server> list = serverService.findAllServers();
                if ((list != null) && !list.isEmpty()) {
                    for (Server server : list) {
                        nullObjects(server);
                    }
                }
                return ResponseEntity.ok(new Servers(list));
            }
        });
    }

    /**
     * Sets environments to null on the given object itself, not on a copy; a null server is
     * ignored, so callers need not check first.
     */
    private void nullObjects(Server server) {
        if (server != null) {
            server.setEnvironments(null);
        }
    }

    /**
     * The literal list mapping takes precedence over this template, so a server whose display name
     * is list cannot be fetched here.
     */
    @GetMapping(value = "{serverDisplayName}", produces = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
    public ResponseEntity<?> listServer(@RequestHeader(HttpHeaders.AUTHORIZATION) String basicAuth, @PathVariable("serverDisplayName") final String serverDisplayName)
            throws Exception {
        return callObjectService(basicAuth, "listServer", new Callable<ResponseEntity<?>>() {
            @Override
            public ResponseEntity<?> call() throws Exception {
                // If the load returns null, nullObjects skips it and ResponseEntity.ok(null) gives
                // a 200 with no body.
                Server server = serverService.loadServerObjectTreeByDisplayName(serverDisplayName);
                nullObjects(server);
                return ResponseEntity.ok(server);
            }
        });
    }
}
