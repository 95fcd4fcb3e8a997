/*
 * Sends one message to a Teams channel as a deployment job step. It reads and checks the
 * connection and content parameters, builds a Graph client, and then drives GraphUtils through a
 * fixed sequence. The owner user must already exist and the team must not, because the task always
 * creates a new team in migration mode. It then finds or creates the channel, posts the message as
 * the owner, completes the migration and only then adds the owner to the team. Any failure in that
 * sequence is rethrown as a RapidDeployException; on success the message text is stored in the job
 * parameters under the key given by the output parameter.
 */
package com.jalvilia.rapiddeploy.plugins.social.teams.task;

import com.microsoft.graph.models.Channel;
import com.microsoft.graph.models.Group;
import com.microsoft.graph.models.Team;
import com.microsoft.graph.models.User;
import com.microsoft.graph.requests.GraphServiceClient;
import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;
import com.jalvilia.rapiddeploy.plugins.social.teams.utils.GraphUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to send a message using Teams.
 */
public class TeamsMessage extends AbstractDeploymentTask {

  /**
   * Its value is not sent to Graph; it names the job parameter key that receives the message at
   * the end of runTask.
   */
  private static final String OUTPUT_PARAMETER = "outputParameter";

  /**
   * Message
   */
  private static final String MESSAGE = "message";

  /**
   * Azure Active Directory Tenant ID.
   */
  private static final String DIRECTORY_ID = "directoryID";

  /**
   * Application ID.
   */
  private static final String APPLICATION_ID = "applicationID";

  /**
   * Application Secret Value.
   */
  private static final String APPLICATION_SECRET = "applicationSecret";

  /**
   * Teams Owner
   */
  private static final String OWNER = "owner";

  /**
   * Teams Team
   */
  private static final String TEAM = "team";

  /**
   * Teams Channel
   */
  private static final String CHANNEL = "channel";

  private static final Log log = LogFactory.getLog(TeamsMessage.class);

  @Override
  protected Log getLog() {
    return log;
  }

  /**
   * Registers every parameter except the channel as required; the channel is read later with a
   * default value, so it may be omitted.
   */
  public TeamsMessage() {
    super();
    getRequiredTaskParams().add(OUTPUT_PARAMETER);
    getRequiredTaskParams().add(DIRECTORY_ID);
    getRequiredTaskParams().add(APPLICATION_ID);
    getRequiredTaskParams().add(APPLICATION_SECRET);
    getRequiredTaskParams().add(OWNER);
    getRequiredTaskParams().add(TEAM);
    getRequiredTaskParams().add(MESSAGE);
  }

  @Override
  public void runTask(Map<String, Object> jobParameterMap) throws Throwable {
    final String outputParameter = this.getTaskParameterAsString(OUTPUT_PARAMETER);
    final String directoryId = this.getTaskParameterAsString(DIRECTORY_ID);
    final String applicationId = this.getTaskParameterAsString(APPLICATION_ID);
    final String applicationSecret = this.getTaskParameterAsString(APPLICATION_SECRET);
    final String ownerDisplayName = this.getTaskParameterAsString(OWNER);
    final String teamName = this.getTaskParameterAsString(TEAM);
    final String message = this.getTaskParameterAsString(MESSAGE);

    // Optional
    final String channelName = this.getValueFromScope(CHANNEL, GraphUtils.DEFAULT_CHANNEL_NAME, true);

    //-----------------------------------------------------------------------------
    // Null Checks
    // -----------------------------------------------------------------------------

    if (StringUtils.isBlank(directoryId)) {
      // These checks run before any network call, so a missing value fails fast with a message
      // that names it; isBlank also rejects values made only of whitespace, such as "  ".
      throw new RapidDeployException("Missing parameters: Directory ID must be entered.");
    }
    if (StringUtils.isBlank(applicationId)) {
      throw new RapidDeployException("Missing parameters: Application ID must be entered.");
    }
    if (StringUtils.isBlank(applicationSecret)) {
      throw new RapidDeployException("Missing parameters: Application Secret Value must be entered.");
    }
    if (StringUtils.isBlank(ownerDisplayName)) {
      throw new RapidDeployException("Missing parameters: Owner user name must be entered.");
    }
    if (StringUtils.isBlank(teamName)) {
      throw new RapidDeployException("Missing parameters: Team name must be entered.");
    }
    if (StringUtils.isBlank(message)) {
      throw new RapidDeployException("Missing parameters: Message must be entered.");
    }

    // Everything from client creation to adding the owner runs inside this try, so Graph errors
    // and the RapidDeployExceptions thrown below for a missing user or an existing team are all
    // wrapped again by the catch, with the original message appended.
    try {
      getLog().debug("Message to send: " + message);

      // -----------------------------------------------------------------------------
      // Create Client
      // -----------------------------------------------------------------------------
      getLog().debug("Creating connection client...");
      final GraphServiceClient<Request> graphClient = GraphUtils.createClient(directoryId, applicationId, applicationSecret);
      getLog().debug("Client was created successfuly.");

      // -----------------------------------------------------------------------------
      // Look for Owner User.
      // -----------------------------------------------------------------------------
      getLog().debug("Looking for user [" + ownerDisplayName + "]...");
      // getUser matches the display name exactly and returns the first match, or null when none is
      // found.
      final User owner = GraphUtils.getUser(graphClient, ownerDisplayName);

      if (owner == null) {
        throw new RapidDeployException("User [" + ownerDisplayName + "] NOT found.");
      }

      getLog().debug("User [" + owner.displayName + " (id=" + owner.id + ")] was found.");

      // -----------------------------------------------------------------------------
      // Look for Team.
      // -----------------------------------------------------------------------------
      getLog().debug("Looking for team [" + teamName + "]...");
      // The team name must be unused: any group with this exact display name aborts the task
      // instead of being reused, because createTeam later identifies the new team by this same
      // name.
      final Group existingGroup = GraphUtils.getGroup(graphClient, teamName);

      if (existingGroup != null) {
        throw new RapidDeployException("Team [" + teamName + "] already exist.");
      }
      getLog().debug("Team [" + teamName + "] does not exist.");

      getLog().debug("Creating team [" + teamName + "] in migration mode...");
      // createTeam blocks while it polls for the new team, for up to about two minutes, and throws
      // if the team cannot be read back.
      final Team team = GraphUtils.createTeam(graphClient, teamName, "Team created by RapidDeploy job task [" + getTaskName() + "].");
      getLog().debug("Team [" + team.displayName + " (id=" + team.id + ")] was created successfully.");

      // -----------------------------------------------------------------------------
      // Look or Create Channel.
      // -----------------------------------------------------------------------------
      getLog().debug("Looking for channel [" + channelName + "] in team [" + team.displayName + "]...");
      // Looks the channel up by exact name in the new team; createChannel runs only when it is
      // absent, and it polls for up to about 30 seconds.
      Channel channel = GraphUtils.getChannel(graphClient, team, channelName);

      if (channel == null) {
        getLog().debug("Channel [" + channelName + "] does not exist.");
        getLog().debug("Creating channel [" + channelName + "] in migration mode...");
        channel = GraphUtils.createChannel(graphClient, team, channelName, "Channel created by RapidDeploy job task [" + getTaskName() + "].");
        getLog().debug("Channel [" + channel.displayName + " (id=" + channel.id + ")] was created successfully.");
      } else {
        getLog().debug("Channel [" + channel.displayName + " (id=" + channel.id + ")] was found.");
      }

      // -----------------------------------------------------------------------------
      // Send Message.
      // -----------------------------------------------------------------------------
      getLog().debug("Sending Message from user [ " + owner.displayName + "] to channel [" + channel.displayName + "] in team [" + team.displayName + "]...Message:" + message);
      // The message is posted while the team is still in migration mode, before the completion
      // step below; sendMessage sets the owner as sender and the current time as the creation
      // time.
      GraphUtils.sendMessage(graphClient, owner, team, channel, message);
      getLog().debug("Message sent!");

      // -----------------------------------------------------------------------------
      // Complete teams create by migration mode.
      // -----------------------------------------------------------------------------
      getLog().debug("Completing Team migration...");
      // Completion comes after the message and ends migration mode for each listed channel and
      // then for the team; the owner is added only after this step.
      GraphUtils.completeMigration(graphClient, team);
      getLog().debug("Team [" + team.displayName + "] migration completed.");

      // -----------------------------------------------------------------------------
      // Add Team Owner.
      // -----------------------------------------------------------------------------
      getLog().debug("Adding owner to team [" + teamName + "]...");
      GraphUtils.addTeamOwner(graphClient, team, owner);
      getLog().debug("User [" + owner.displayName + "] was added as owner in Team [" + team.displayName + "].");

    } catch (Exception e) {
      // Only Exception is caught, and the wrapped cause keeps the original stack trace.
      throw new RapidDeployException("Exception occurred sending Teams message: ERROR: " + e.getMessage(), e);
    }

    // -----------------------------------------------------------------------------
    // Set job parameter value.
    // -----------------------------------------------------------------------------
    getLog().info("Task [ " + getTaskName() + " ]...Initiating job from : " + outputParameter + "...");
    // Reached only when every Graph step succeeded; the stored value is the message as given, not
    // anything returned by Graph.
    getJobParams().put(outputParameter, message);
    getLog().info("Task [ " + getTaskName() + " ]...Job result : " + message);
  }

  @Override
  public List<String> getParamsIgnoredInReplacement() {
    // The output parameter holds a key name rather than content, and it is the only entry returned
    // here as ignored in replacement.
    return Arrays.asList(OUTPUT_PARAMETER);
  }
}
