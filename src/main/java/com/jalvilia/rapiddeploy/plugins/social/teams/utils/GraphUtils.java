/*
 * Static helpers over the Microsoft Graph Java SDK for users, groups, teams, channels and their
 * members. A client is built from a tenant ID, an application ID and a client secret credential,
 * and every other method takes that client. Lookups by display name send an OData filter with
 * single quotes escaped and return only the first item of the first result page; the find methods
 * return that first page as a list. Team and channel creation post a request in migration mode and
 * then poll those lookups until the new object can be read; callers end that mode with
 * completeMigration.
 */
package com.jalvilia.rapiddeploy.plugins.social.teams.utils;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.google.gson.JsonPrimitive;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.AadUserConversationMember;
import com.microsoft.graph.models.BodyType;
import com.microsoft.graph.models.Channel;
import com.microsoft.graph.models.ChannelMembershipType;
import com.microsoft.graph.models.ChatMessage;
import com.microsoft.graph.models.ChatMessageFromIdentitySet;
import com.microsoft.graph.models.DirectoryObject;
import com.microsoft.graph.models.Entity;
import com.microsoft.graph.models.Group;
import com.microsoft.graph.models.Identity;
import com.microsoft.graph.models.ItemBody;
import com.microsoft.graph.models.Team;
import com.microsoft.graph.models.User;
import com.microsoft.graph.requests.ChannelCollectionPage;
import com.microsoft.graph.requests.ChannelCollectionRequest;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.GroupCollectionPage;
import com.microsoft.graph.requests.GroupCollectionRequest;
import com.microsoft.graph.requests.UserCollectionPage;
import com.microsoft.graph.requests.UserCollectionRequest;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Request;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class GraphUtils {

  public static final String DEFAULT_CHANNEL_NAME = "General";

  public static GraphServiceClient<Request> createClient(final String directoryId, final String applicationId, final String applicationSecret) {
    // The directory ID is used as the tenant, and tokens are requested with the application ID and
    // secret as a client-credentials grant, so the calls run with application permissions rather
    // than as a signed-in user.
    final ClientSecretCredential tokenCredential = new ClientSecretCredentialBuilder().clientId(applicationId).clientSecret(applicationSecret).tenantId(directoryId).build();
    return GraphServiceClient.builder().authenticationProvider(new TokenCredentialAuthProvider(tokenCredential)).buildClient();
  }

  /**
   * Escapes single quotes for use inside an OData string literal.
   */
  private static String escapeODataValue(String value) {
    // Doubling each quote keeps a name with an apostrophe inside the literal: Bob's Team becomes
    // 'Bob''s Team' in the filter.
    return StringUtils.replace(value, "'", "''");
  }

  public static User getUser(GraphServiceClient<Request> graphClient, String displayName) {
    if (StringUtils.isNotBlank(displayName)) {
      // Exact, whole-name match; when several users share the name, the first one the service
      // returns is used, and a blank name returns null without a request.
      UserCollectionPage users = graphClient.users().buildRequest().filter("displayName eq '" + escapeODataValue(displayName) + "'").get();
      if (users != null) {
        if (CollectionUtils.isNotEmpty(users.getCurrentPage())) {
          return users.getCurrentPage().get(0);
        }
      }
    }
    return null;
  }

  /**
   * Passing null skips the filter, so this lists the users on the first page only.
   */
  public static List<User> findUsers(GraphServiceClient<Request> graphClient) {
    return findUsers(graphClient, null);
  }

  public static List<User> findUsers(GraphServiceClient<Request> graphClient, String startWith) {
    List<User> result = new ArrayList<>();
    UserCollectionRequest request = graphClient.users().buildRequest();
    // startswith is applied only for a non-blank prefix; a blank or null prefix falls back to the
    // unfiltered request.
    UserCollectionPage users = StringUtils.isNotBlank(startWith) ? request.filter("startswith(displayName,'" + escapeODataValue(startWith) + "')").get() : request.get();
    if (users != null) {
      if (CollectionUtils.isNotEmpty(users.getCurrentPage())) {
        result.addAll(users.getCurrentPage());
      }
    }
    return result;
  }

  public static Group getGroup(GraphServiceClient<Request> graphClient, String displayName) {
    if (StringUtils.isNotBlank(displayName)) {
      // Same exact-name rule as getUser, applied to all groups, not only those that back a team.
      GroupCollectionPage groups = graphClient.groups().buildRequest().filter("displayName eq '" + escapeODataValue(displayName) + "'").get();
      if (groups != null) {
        if (CollectionUtils.isNotEmpty(groups.getCurrentPage())) {
          return groups.getCurrentPage().get(0);
        }
      }
    }
    return null;
  }

  public static List<Group> findGroups(GraphServiceClient<Request> graphClient) {
    return findGroups(graphClient, null);
  }

  public static List<Group> findGroups(GraphServiceClient<Request> graphClient, String startWith) {
    List<Group> result = new ArrayList<>();
    GroupCollectionRequest request = graphClient.groups().buildRequest();
    // Same prefix and first-page rules as findUsers, applied to groups.
    GroupCollectionPage groups = StringUtils.isNotBlank(startWith) ? request.filter("startswith(displayName,'" + escapeODataValue(startWith) + "')").get() : request.get();
    if (groups != null) {
      if (CollectionUtils.isNotEmpty(groups.getCurrentPage())) {
        result.addAll(groups.getCurrentPage());
      }
    }
    return result;
  }

  /**
   * A team shares its ID with its group, so the team is read at teams(group.id). This returns null
   * for a null group or ID and when the service answers 404, which createTeam relies on while
   * polling; other service errors propagate.
   */
  public static Team getTeam(GraphServiceClient<Request> graphClient, Group group) {
    if (group != null) {
      if (group.id != null) {
        try {
          return graphClient.teams(group.id).buildRequest().get();
        } catch (GraphServiceException e) {
          if (e.getResponseCode() == 404) {
            return null;
          }
          throw e;
        }
      }
    }
    return null;
  }

  public static Channel getChannel(GraphServiceClient<Request> graphClient, Team team, String displayName) {
    if (StringUtils.isNotBlank(displayName)) {
      // team must be non-null with an ID; a blank name returns null without any request.
      ChannelCollectionPage channels = graphClient.teams(team.id).channels().buildRequest().filter("displayName eq '" + escapeODataValue(displayName) + "'").get();
      if (channels != null) {
        if (CollectionUtils.isNotEmpty(channels.getCurrentPage())) {
          return channels.getCurrentPage().get(0);
        }
      }
    }
    return null;
  }

  public static List<Channel> findChannels(GraphServiceClient<Request> graphClient, Team team) {
    return findChannels(graphClient, team, null);
  }

  public static List<Channel> findChannels(GraphServiceClient<Request> graphClient, Team team, String startWith) {
    List<Channel> result = new ArrayList<>();
    // Same prefix and first-page rules as findUsers, scoped to the channels of one team.
    ChannelCollectionRequest request = graphClient.teams(team.id).channels().buildRequest();
    ChannelCollectionPage channels = StringUtils.isNotBlank(startWith) ? request.filter("startswith(displayName,'" + escapeODataValue(startWith) + "')").get() : request.get();
    if (channels != null) {
      if (CollectionUtils.isNotEmpty(channels.getCurrentPage())) {
        result.addAll(channels.getCurrentPage());
      }
    }
    return result;
  }

  /**
   * Creates the team from the standard template in migration mode. The post response is not used;
   * the team is found by polling for its group by display name every 2 s, 60 times (about 120 s),
   * then reading the team through that group. Throws if no team can be read in that time.
   */
  public static Team createTeam(GraphServiceClient<Request> graphClient, String displayName, String description) {
    Team newTeam = new Team();
    // Binds the standard template and marks the creation mode as migration, and sets
    // createdDateTime explicitly to the current time.
    newTeam.additionalDataManager().put("template@odata.bind", new JsonPrimitive("https://graph.microsoft.com/v1.0/teamsTemplates('standard')"));
    newTeam.additionalDataManager().put("@microsoft.graph.teamCreationMode", new JsonPrimitive("migration"));
    newTeam.displayName = displayName;
    newTeam.description = description;
    newTeam.createdDateTime = OffsetDateTime.now();
    // The response is discarded; the team is found afterwards only by display name, so the caller
    // needs that name to be unique.
    graphClient.teams().buildRequest().post(newTeam);
    // Wait two minutes
    try {
      for (int i = 0; i < 60; i++) {
        // Each round sleeps first, so the earliest result comes after 2 seconds; a group found
        // without a readable team waits for the next round, and an interrupt leaves the loop and
        // ends in the RuntimeException.
        Thread.sleep(2000);
        Group group = GraphUtils.getGroup(graphClient, displayName);
        if (group != null) {
          Team team = GraphUtils.getTeam(graphClient, group);
          if (team != null) {
            return team;
          }
        }
      }
    } catch (InterruptedException e) {
      // Ignore interruputs
    }
    // Still null ???
    throw new RuntimeException("Created Team [" + displayName + "] could not be retrieved.");
  }

  /**
   * Creates a standard-membership channel in migration mode, then polls by display name every 500
   * ms, 60 times (about 30 seconds). An interrupt also ends in the RuntimeException, and a channel
   * already bearing the name would be returned at once.
   */
  public static Channel createChannel(GraphServiceClient<Request> graphClient, Team team, String displayName, String description) {
    Channel newChannel = new Channel();
    newChannel.additionalDataManager().put("@microsoft.graph.channelCreationMode", new JsonPrimitive("migration"));
    newChannel.displayName = displayName;
    newChannel.description = description;
    newChannel.membershipType = ChannelMembershipType.STANDARD;
    newChannel.createdDateTime = OffsetDateTime.now();
    graphClient.teams(team.id).channels().buildRequest().post(newChannel);
    // Wait thirty seconds
    try {
      for (int i = 0; i < 60; i++) {
        Thread.sleep(500);
        Channel existingChannel = GraphUtils.getChannel(graphClient, team, displayName);
        if (existingChannel != null) {
          return existingChannel;
        }
      }
    } catch (InterruptedException e) {
      // Ignore interruputs
    }
    // Still null ???
    throw new RuntimeException("Created Channel [" + displayName + "] could not be retrieved.");
  }

  public static void completeMigration(GraphServiceClient<Request> graphClient, Team team) {
    // Each channel on the first page of findChannels is completed first, and the team itself last.
    for (Channel channel : GraphUtils.findChannels(graphClient, team)) {
      completeMigration(graphClient, team, channel);
    }
    graphClient.teams(team.id).completeMigration().buildRequest().post();
  }

  public static void completeMigration(GraphServiceClient<Request> graphClient, Team team, Channel channel) {
    // Posts the completion action for one channel, addressed through its team, so the channel must
    // belong to that team.
    graphClient.teams(team.id).channels(channel.id).completeMigration().buildRequest().post();
  }

  /**
   * Builds the message with the user as sender identity and the current time; the body type is
   * HTML, so markup such as "<b>done</b>" is sent as formatted content.
   */
  public static void sendMessage(GraphServiceClient<Request> graphClient, User user, Team team, Channel channel, String message) {
    ChatMessage chatMessage = new ChatMessage();
    chatMessage.createdDateTime = OffsetDateTime.now();
    ChatMessageFromIdentitySet from = new ChatMessageFromIdentitySet();
    Identity identity = new Identity();
    identity.id = user.id;
    identity.displayName = user.displayName;
    from.user = identity;
    chatMessage.from = from;
    ItemBody body = new ItemBody();
    body.contentType = BodyType.HTML;
    body.content = message;
    chatMessage.body = body;
    graphClient.teams(team.id).channels(channel.id).messages().buildRequest().post(chatMessage);
  }

  public static void addTeamOwner(GraphServiceClient<Request> graphClient, Team team, User owner) {
    AadUserConversationMember members = new AadUserConversationMember();
    LinkedList<String> rolesList = new LinkedList<String>();
    // The single "owner" role makes the user an owner; addTeamMember posts the same body with an
    // empty roles list, which adds an ordinary member.
    rolesList.add("owner");
    members.roles = rolesList;
    members.additionalDataManager().put("@odata.type", new JsonPrimitive("#microsoft.graph.aadUserConversationMember"));
    // The user is referenced by ID through an OData bind to the users collection, so only owner.id
    // is needed.
    members.additionalDataManager().put("user@odata.bind", new JsonPrimitive("https://graph.microsoft.com/v1.0/users('" + owner.id + "')"));
    graphClient.teams(team.id).members().buildRequest().post(members);
  }

  public static void addTeamMember(GraphServiceClient<Request> graphClient, Team team, User member) {
    AadUserConversationMember members = new AadUserConversationMember();
    LinkedList<String> rolesList = new LinkedList<String>();
    members.roles = rolesList;
    members.additionalDataManager().put("@odata.type", new JsonPrimitive("#microsoft.graph.aadUserConversationMember"));
    members.additionalDataManager().put("user@odata.bind", new JsonPrimitive("https://graph.microsoft.com/v1.0/users('" + member.id + "')"));
    graphClient.teams(team.id).members().buildRequest().post(members);
  }

  /**
   * Deletes the backing group, relying on the team and its group having the same ID.
   */
  public static void deleteTeam(GraphServiceClient<Request> graphClient, Entity team) {
    deleteGroup(graphClient, team);
  }

  public static void addGroupOwner(GraphServiceClient<Request> graphClient, Entity group, Entity owner) {
    DirectoryObject directoryObject = new DirectoryObject();
    directoryObject.id = owner.id;
    // Only the ID is set on the directory object, which is posted as a reference to the group's
    // owners.
    graphClient.groups(group.id).owners().references().buildRequest().post(directoryObject);
  }

  public static void addGroupMember(GraphServiceClient<Request> graphClient, Entity group, Entity member) {
    DirectoryObject directoryObject = new DirectoryObject();
    directoryObject.id = member.id;
    // Same reference post as addGroupOwner, added to the group's members.
    graphClient.groups(group.id).members().references().buildRequest().post(directoryObject);
  }

  public static void deleteGroup(GraphServiceClient<Request> graphClient, Entity group) {
    // Deletes the group addressed by its ID; deleteTeam reaches the same call with a team's ID.
    graphClient.groups(group.id).buildRequest().delete();
  }
}
