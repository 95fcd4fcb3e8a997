package com.jalvilia.rapiddeploy.webservice;

import com.jalvilia.rapiddeploy.domain.Message;
import com.jalvilia.rapiddeploy.domain.security.PasswordChange;
import com.jalvilia.rapiddeploy.domain.security.UserDetail;
import com.jalvilia.rapiddeploy.domain.security.Users;
import com.jalvilia.rapiddeploy.domain.tool.WebServiceEncrypter;
import com.jalvilia.rapiddeploy.service.admin.UserService;

import jakarta.inject.Inject;

import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <pre>
 * Web Service Endpoint ({@linkplain RestController}) for RapidDeploy user-level endpoints.
 * Current operations:
 *   - <b>Endpoint User : Create</b>
 *       - Create a user based on a {@linkplain UserDetail} object.
 *       - {@linkplain #createUser(String, UserDetail)}
 *   - <b>Endpoint User : Update</b>
 *       - Update a user based on a {@linkplain UserDetail} object.
 *       - {@linkplain #updateUser(String, UserDetail)}
 *   - <b>Endpoint User : Change Password</b>
 *       - Change the logged in user's password. Requires {@linkplain PasswordChange} object that contains the old and new password.
 *       - {@linkplain #changePasswd(String, PasswordChange)}
 *   - <b>Endpoint User : Change Password - Path Variables</b>
 *       - Change the logged in user's password. Pass in old and new password as path variables: {@code oldPassword} {@code newPassword}.
 *       - {@linkplain #changePasswd(String, String, String)}
 *   - <b>Endpoint User : List User</b>
 *       - Get a list/collection of all existing {@linkplain UserDetail}s.
 *       - {@linkplain #list(String)}
 *   - <b>Endpoint User : Get User</b>
 *       - Get a/an XML/JSON Representation of a {@linkplain UserDetail}.
 *       - {@linkplain #list(String, String)}
 *   - <b>Endpoint User : Delete User</b>
 *       - Delete user by {@code userName}.
 *       - {@linkplain #deleteUser(String, String)}
 *   - <b>Endpoint User : Add User to Group</b>
 *       - Add user to a group by {@code userName} and {@code groupName}.
 *       - {@linkplain #addUserToGroup(String, String, String)}
 *   - <b>Endpoint User : Delete User from Group</b>
 *       - Delete user from a group by {@code userName} and {@code groupName}.
 *       - {@linkplain #deleteUserFromGroup(String, String, String)}
 *   - <b>Endpoint User : Create RapidDeploy auth token</b>
 *       - Create an encrypted RapidDeploy authorization token based on {@code param1} and {@code param2}. 
 *       - <b>Endpoint Method : {@code @PostMapping(value = "/create/token", consumes = MediaType.TEXT_PLAIN_VALUE, produces = MediaType.TEXT_PLAIN_VALUE)}</b>
 *       - <b>No authorization header required</b>
 * </pre>
 */
@RestController
@RequestMapping("/user")
public class UserWS extends AbstractWebService {
	/**
	 * Used by the password and token endpoints, which report problems without going through
	 * callService.
	 */
	private static final Log log = LogFactory.getLog(UserWS.class);
	
	@Inject
	protected UserService userService;
	
	/**
	 * Create a user based on a {@linkplain UserDetail} object. Must be passed in as {@code application/xml} or {@code application/json} as a {@linkplain UserDetail}.
	 */
	@PutMapping(value = "create", consumes = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
	public ResponseEntity<?> createUser(@RequestHeader("Authorization") String authorization, @RequestBody final UserDetail userDetail){
		return callService(authorization, "createUser", new Callable<List<Message>>(){
			public List<Message> call() throws Exception{
				return userService.createUser(userDetail);
			}
		});
	}
	
	/**
	 * Update a user based on a {@linkplain UserDetail} object. Must be passed in as {@code application/xml} or {@code application/json} as a {@linkplain UserDetail}.
	 */
	@PutMapping(value = "update", consumes = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
	public ResponseEntity<?> updateUser(@RequestHeader("Authorization") String authorization, @RequestBody final UserDetail userDetail){
		return callService(authorization, "updateUser", new Callable<List<Message>>(){
			public List<Message> call() throws Exception{
				return userService.updateUser(userDetail);
			}
		});
	}
	
	/**
	 * Change the logged in user's password. Requires {@linkplain PasswordChange} object that contains the old and new password.
	 */
	@PutMapping(value = "changeMyPassword", consumes = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
	public ResponseEntity<?> changePasswd(@RequestHeader("Authorization") String authorization, @RequestBody final PasswordChange passwordChange){
		// The check runs before callService, so an incomplete body gets 400 before the
		// Authorization header is handed on. isEmpty treats null and "" as missing, but a
		// whitespace-only password passes.
		if(passwordChange == null || StringUtils.isEmpty(passwordChange.getOldPassword()) || StringUtils.isEmpty(passwordChange.getNewPassword()) ) {
			log.warn("changeMyPassword called with an incomplete body");
			return ResponseEntity.badRequest().body("Both oldPassword and newPassword are required in the request body.");
		}
		return callService(authorization, "changePasswd", new Callable<List<Message>>(){
			@Override
			public List<Message> call() throws Exception {
				// passwordChange is final so the callable can read it. It was already checked for
				// null and empty fields above.
				return userService.changePasswd(passwordChange.getOldPassword(), passwordChange.getNewPassword());
			}
		});
	}
	
	/**
	 * Change the logged in user's password. Pass in old and new password as path variables: {@code oldPassword} {@code newPassword}.
	 */
	@PutMapping(value = "changeMyPassword/{oldPassword}/{newPassword}", consumes = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
	public ResponseEntity<?> changePasswd(@RequestHeader("Authorization") String authorization, @PathVariable("oldPassword") final String oldPassword, @PathVariable("newPassword") final String newPassword){
		// No emptiness check here. The route only matches when both path segments are present.
		return callService(authorization, "changePasswd", new Callable<List<Message>>(){
			@Override
			public List<Message> call() throws Exception {
				return userService.changePasswd(oldPassword, newPassword);
			}
		});
	}

	/**
	 * Get a list/collection of all existing {@linkplain UserDetail}s.
	 */
	@GetMapping(value = "list", produces = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
	public ResponseEntity<?> list(@RequestHeader("Authorization") String authorization) throws Exception{
		return callObjectService(authorization, "listUser", new Callable<ResponseEntity<?>>(){
			public ResponseEntity<?> call() throws Exception{
				List<UserDetail> allUsers = userService.findAll();
				// Groups are cleared on every returned UserDetail so the list response carries no
				// group data. This changes the objects findAll returned.
				for(UserDetail userDetail : allUsers){ userDetail.setGroups(null); }
				return ResponseEntity.ok(new Users(allUsers));
			}
		});
	}
	
	/**
	 * Get a/an XML/JSON representation of a {@linkplain UserDetail}.
	 */
	@GetMapping(value = "{userName}", produces = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
	public ResponseEntity<?> list(@RequestHeader("Authorization") String authorization, @PathVariable("userName") final String userName) throws Exception{
		// Uses the same operation name as the full list, "listUser".
		return callObjectService(authorization, "listUser", new Callable<ResponseEntity<?>>(){
			public ResponseEntity<?> call() throws Exception{
				// The service builds the user as XML text, and that string is returned as the
				// body.
				String userAsXml = userService.loadUserAsXML(userName);
				return ResponseEntity.ok(userAsXml);
			}
		});
	}
	
	/** Delete user by {@code userName}. */
	@DeleteMapping("{userName}/delete")
	public ResponseEntity<?> deleteUser(@RequestHeader("Authorization") String authorization, @PathVariable("userName") final String userNameToDelete) {
		return callService(authorization, "deleteUser", new Callable<List<Message>>(){
			public List<Message> call() throws Exception {
				return userService.deleteUser(userNameToDelete);
			}
		});
	}

	/** Add user to a group by {@code userName} and {@code groupName}. */
	@PutMapping("{userName}/addToGroup/{groupName}")
	public ResponseEntity<?> addUserToGroup(@RequestHeader("Authorization") String authorization, @PathVariable("userName") final String userNameToAdd, @PathVariable("groupName") final String groupName) {
		return callService(authorization, "addUserToGroup", new Callable<List<Message>>(){
			public List<Message> call() throws Exception {
				return userService.addUserToGroup(userNameToAdd, groupName);
			}
		});
	}
	
	/** Delete user from a group by {@code userName} and {@code groupName}. */
	@PutMapping("{userName}/deleteFromGroup/{groupName}")
	public ResponseEntity<?> deleteUserFromGroup(@RequestHeader("Authorization") String authorization, @PathVariable("userName") final String userNameToDelete, @PathVariable("groupName") final String groupName) {
		// Mapped to PUT rather than DELETE, matching addToGroup.
		return callService(authorization, "deleteUserFromGroup", new Callable<List<Message>>(){
			public List<Message> call() throws Exception {
				return userService.deleteUserFromGroup(userNameToDelete, groupName);
			}
		});
	}

	/**
	 * Create an encrypted RapidDeploy authorization token based on {@code param1} and {@code param2}. 
	 * @param source - text/plain JSON Object: {"param1":"...","param2":"..."}.
	 * @return - An encrypted text/plain RapidDeploy authorization token.
	 */
	@PostMapping(value = "/create/token", consumes = MediaType.TEXT_PLAIN_VALUE, produces = MediaType.TEXT_PLAIN_VALUE)
	public ResponseEntity<?> createAuthToken(@RequestBody String source){
		// No Authorization header is read and callService is not used. A null, empty or
		// whitespace-only body returns 204 with no content.
		if(StringUtils.isNotBlank(source)){
			try{
				JSONObject jsonObject = new JSONObject(source);
				// getString throws when param1 or param2 is missing, and malformed JSON throws in
				// the constructor. Both land in the catch below.
				return ResponseEntity.ok(WebServiceEncrypter.encode(new String[]{jsonObject.getString("param1"), jsonObject.getString("param2")}));
			} catch(Exception e){
				log.error(e.getMessage(), e);
				// The cause is only logged. The caller gets a 500 with an empty body.
				return ResponseEntity.internalServerError().build();
			}
		}
		return ResponseEntity.noContent().build();
	}
}
