/*
 * Exposes migration and plugin-upgrade actions under /migrate as GET endpoints. Each passes the
 * Authorization header, an operation label and a Callable that yields result Messages to the
 * inherited callService. The three plugin endpoints forward an optional purgeOldPluginData flag to
 * MigrationService, for server plugins, project plugins or all plugins. The version migration
 * endpoint answers with a fixed warning.
 */
package com.jalvilia.rapiddeploy.webservice;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.service.migrate.MigrationService;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/migrate")
public class MigrateWS extends AbstractWebService {
    /**
     * Used by the three plugin endpoints; the migrate endpoint does not call it.
     */
    @Inject
    private MigrationService migrationService;

    /**
     * Answers with a single WARNING message built here, with no MigrationService call on this
     * path.
     */
    @GetMapping(value = "from/{fromVersion}")
    public ResponseEntity<?> migrate(@RequestHeader(value = "Authorization") String authorization, @PathVariable(value = "fromVersion") final String fromVersion) throws Exception {
        return callService(authorization, "migrate", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                List<Message> msgs = new ArrayList<Message>();
                msgs.add(new Message(Severity.WARNING, "Migrate Application", "There is no migration service currently available."));
                return msgs;
            }
        });

    }

    /**
     * The flag is an optional boxed Boolean, so it reaches upgradeServerPlugins as null, not
     * false, when the parameter is absent.
     */
    @GetMapping(value = "server/plugins")
    public ResponseEntity<?> serverPluginUpgrade(@RequestHeader(value = "Authorization") String authorization,
                                                 @RequestParam(value = "purgeOldPluginData", required = false) Boolean purgeOldPluginData) throws Exception {
        return callService(authorization, "serverPluginUpgrade", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                return migrationService.upgradeServerPlugins(purgeOldPluginData);
            }
        });
    }

    /**
     * Same flag handling as the server upgrade, applied to project plugins.
     */
    @GetMapping(value = "project/plugins")
    public ResponseEntity<?> projectPluginUpgrade(@RequestHeader(value = "Authorization") String authorization,
                                                  @RequestParam(value = "purgeOldPluginData", required = false) Boolean purgeOldPluginData) throws Exception {
        return callService(authorization, "projectPluginUpgrade", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                return migrationService.upgradeProjectPlugins(purgeOldPluginData);
            }
        });
    }

    /**
     * One call covers both plugin kinds through upgradeAllPlugins, and the flag is passed through
     * unchanged, null included.
     */
    @GetMapping(value = "all/plugins")
    public ResponseEntity<?> allPluginUpgrade(@RequestHeader(value = "Authorization") String authorization,
                                              @RequestParam(value = "purgeOldPluginData", required = false) Boolean purgeOldPluginData) throws Exception {
        return callService(authorization, "allPluginUpgrade", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                return migrationService.upgradeAllPlugins(purgeOldPluginData);
            }
        });
    }

}
