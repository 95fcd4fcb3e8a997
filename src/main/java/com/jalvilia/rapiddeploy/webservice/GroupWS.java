/*
 * Manages groups through /group endpoints: create, update, delete and look up groups, list group
 * and role names, and add or remove roles, users and projects on a named group. Each handler
 * passes the Authorization header, an operation label and a Callable wrapping a GroupService or
 * SecurityService call to an inherited helper. Create and update first flatten the posted Group
 * into plain lists of role names and usernames through the two private helpers. The add and remove
 * endpoints take a comma-separated request parameter and split it into the list of names sent to
 * the service.
 */
package com.jalvilia.rapiddeploy.webservice;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.Severity;
import com.jalvilia.rapiddeploy.domain.security.Group;
import com.jalvilia.rapiddeploy.domain.security.GroupRole;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.service.admin.GroupService;
import com.jalvilia.rapiddeploy.service.security.SecurityService;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/group")
public class GroupWS extends AbstractWebService {
    @Inject
    protected GroupService groupService;
    /**
     * Handles role names and project-group membership, while groupService covers the group itself
     * and its roles and users.
     */
    @Inject
    protected SecurityService securityService;

    @PutMapping(value = "create", consumes = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
    public ResponseEntity<?> createGroup(@RequestHeader(value = "Authorization") String authorization, @RequestBody Group group) {
        return callService(authorization, "createGroup", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                // Role and user names are extracted from the posted Group; the last two arguments
                // are passed as null.
                return groupService.createGroup(group, getEnabledGroupRoles(group), getEnabledGroupUsers(group), null, null);
            }
        });
    }

    @PutMapping(value = "update", consumes = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
    public ResponseEntity<?> updateGroup(@RequestHeader(value = "Authorization") String authorization, @RequestBody Group group) {
        return callService(authorization, "updateGroup", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                // Update takes the same flattened role and user lists as create, again with two
                // null trailing arguments.
                return groupService.updateGroup(group, getEnabledGroupRoles(group), getEnabledGroupUsers(group), null, null);
            }
        });
    }

    /**
     * Delete is exposed as a PUT, with the name of the group to remove taken from the path.
     */
    @PutMapping(value = "delete/{groupNameToDelete}")
    public ResponseEntity<?> deleteGroup(@RequestHeader(value = "Authorization") String authorization, @PathVariable(value = "groupNameToDelete") final String groupNameToDelete) {
        return callService(authorization, "deleteUserFromGroup", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                return groupService.deleteGroup(groupNameToDelete);
            }
        });
    }

    @GetMapping(value = "list/{groupName}")
    public ResponseEntity<?> listGroup(@RequestHeader(value = "Authorization") String authorization,
                                       @PathVariable(value = "groupName") final String groupName) throws Exception {
        return callObjectService(authorization, "listGroup", new Callable<ResponseEntity<?>>() {
            @Override
            public ResponseEntity<?> call() throws Exception {
                // Whatever loadGroupByNameAsXML returns becomes the 200 body; this goes through
                // callObjectService rather than being returned as messages.
                return ResponseEntity.ok(groupService.loadGroupByNameAsXML(groupName));
            }
        });
    }


    @GetMapping(value = "list")
    public ResponseEntity<?> listGroups(@RequestHeader(value = "Authorization") String authorization) throws Exception {
        return callService(authorization, "listGroups", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                // Names are joined with ", " into one OK message, so ["admins", "ops"] becomes
                // "admins, ops"; an empty list gives an empty text.
                List<String> groups = groupService.listGroups();
                Message msg = new Message(Severity.OK, "List Groups", StringUtils.join(groups, ", "));
                List<Message> msgs = new ArrayList<Message>();
                msgs.add(msg);
                return msgs;
            }
        });
    }

    @GetMapping(value = "listRoles")
    public ResponseEntity<?> listGroupRoles(@RequestHeader(value = "Authorization") String authorization) throws Exception {
        return callService(authorization, "listRoles", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                // Role names come back the same way, joined with ", " into a single OK message;
                // the flag argument is passed as false.
                List<String> roles = securityService.findAllRoleNames(false);
                Message msg = new Message(Severity.OK, "List Group Roles", StringUtils.join(roles, ", "));
                List<Message> msgs = new ArrayList<Message>();
                msgs.add(msg);
                return msgs;
            }
        });
    }

    @PutMapping(value = "addRolesToGroup/{groupName}")
    public ResponseEntity<?> addRolesToGroup(@RequestHeader(value = "Authorization") String authorization, @PathVariable(value = "groupName") String groupName,
                                                 @RequestParam(value = "rolesToAdd", required = false) String rolesToAdd) {
        return callService(authorization, "addRolesToGroup", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                // Splits on bare commas without trimming, so "ADMIN,DEPLOY" gives ["ADMIN",
                // "DEPLOY"], while "ADMIN, DEPLOY" keeps a leading space on the second name; the
                // resulting list is fixed-size.
                return groupService.addRolesToGroup(groupName, Arrays.asList(rolesToAdd.split(",")));
            }
        });
    }

    @PutMapping(value = "removeRolesFromGroup/{groupName}")
    public ResponseEntity<?> removeRolesFromGroup(@RequestHeader(value = "Authorization") String authorization, @PathVariable(value = "groupName") String groupName,
                                                  @RequestParam(value = "rolesToRemove", required = false) String rolesToRemove) {
        return callService(authorization, "removeRolesFromGroup", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                // Uses the same comma split as addRolesToGroup, and the names reach the service in
                // the order given.
                return groupService.removeRolesFromGroup(groupName, Arrays.asList(rolesToRemove.split(",")));
            }
        });
    }

    @PutMapping(value = "addUsersToGroup/{groupName}")
    public ResponseEntity<?> addUsersToGroup(@RequestHeader(value = "Authorization") String authorization, @PathVariable(value = "groupName") String groupName,
                                                 @RequestParam(value = "usersToAdd", required = false) String usersToAdd) {
        return callService(authorization, "addUsersToGroup", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                // User names are split on commas exactly as role names are, with no trimming.
                return groupService.addUsersToGroup(groupName, Arrays.asList(usersToAdd.split(",")));
            }
        });
    }

    @PutMapping(value = "removeUsersFromGroup/{groupName}")
    public ResponseEntity<?> removeUsersFromGroup(@RequestHeader(value = "Authorization") String authorization, @PathVariable(value = "groupName") String groupName,
                                                  @RequestParam(value = "usersToRemove", required = false) String usersToRemove) {
        return callService(authorization, "removeUsersFromGroup", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                return groupService.removeUsersFromGroup(groupName, Arrays.asList(usersToRemove.split(",")));
            }
        });
    }

    @PutMapping(value = "addProjectsToGroup/{projectGroupName}")
    public ResponseEntity<?> addProjectsToGroup(@RequestHeader(value = "Authorization") String authorization, @PathVariable(value = "projectGroupName") String projectGroupName,
                                                @RequestParam(value = "projectsToAdd", required = false) String projectsToAdd) {
        return callService(authorization, "addProjectsToGroup", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                // Projects are attached through SecurityService rather than GroupService, using
                // the project group name from the path.
                return securityService.addProjectsToProjectGroup(projectGroupName, Arrays.asList(projectsToAdd.split(",")));
            }
        });
    }

    @PutMapping(value = "removeProjectsFromGroup/{projectGroupName}")
    public ResponseEntity<?> removeProjectsFromGroup(@RequestHeader(value = "Authorization") String authorization, @PathVariable(value = "projectGroupName") String projectGroupName,
                                                     @RequestParam(value = "projectsToRemove", required = false) String projectsToRemove) {
        return callService(authorization, "removeProjectsFromGroup", new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                // Project removal mirrors the add, with the same untrimmed comma split.
                return securityService.removeProjectsFromProjectGroup(projectGroupName, Arrays.asList(projectsToRemove.split(",")));
            }
        });
    }

    /**
     * Flattens the group's roles into role names in iteration order; a null group yields an empty
     * list, and either way the caller gets a new ArrayList.
     */
    private List<String> getEnabledGroupRoles(Group group) {
        List<String> roles = new ArrayList<>();
        if (group != null) {
            for (GroupRole role : group.getRoles()) {
                roles.add(role.getRoleName());
            }
            return roles;
        } else {
            return roles;
        }
    }

    /**
     * Works like getEnabledGroupRoles but for members, collecting each member's username.
     */
    private List<String> getEnabledGroupUsers(Group group) {
        List<String> users = new ArrayList<>();
        if (group != null) {
            for (UserDetail userDetail : group.getUsers()) {
                users.add(userDetail.getUsername());
            }
            return users;
        } else {
            return users;
        }
    }
}
