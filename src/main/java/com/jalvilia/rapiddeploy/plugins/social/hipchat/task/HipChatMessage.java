/*
 * Posts a notification to a HipChat room as a deployment task step and then records the sent text
 * as a job parameter. The constructor registers the required task parameters, and runTask reads
 * them, checks that the token and room are not blank, confirms that the room exists, and sends the
 * notification. Any failure while talking to HipChat is rethrown as a RapidDeployException, and
 * the client is closed on every path once it has been created. The job parameter is written only
 * after the send completes without throwing.
 */
package com.jalvilia.rapiddeploy.plugins.social.hipchat.task;

import com.jalvilia.rapiddeploy.exceptions.RapidDeployException;
import com.jalvilia.rapiddeploy.orchestration.core.AbstractDeploymentTask;

import io.evanwong.oss.hipchat.v2.HipChatClient;
import io.evanwong.oss.hipchat.v2.commons.NoContent;
import io.evanwong.oss.hipchat.v2.rooms.GetRoomRequestBuilder;
import io.evanwong.oss.hipchat.v2.rooms.MessageColor;
import io.evanwong.oss.hipchat.v2.rooms.Room;
import io.evanwong.oss.hipchat.v2.rooms.SendRoomNotificationRequestBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HipChatMessage extends AbstractDeploymentTask {

  private static final String OUTPUT_PARAMETER = "outputParameter";
  private static final String MESSAGE = "message";
  private static final String MESSAGE_COLOR = "messageColor";
  private static final String MESSAGE_ROOM = "messageRoom";
  private static final String ACCESS_TOKEN = "accessToken";

  private static final Log log;
  static {
    log = LogFactory.getLog(HipChatMessage.class);
  }

  @Override
  protected Log getLog() {
    return log;
  }

  /**
   * The message color is not registered here, so it may be left out and runTask then falls back to
   * GREEN.
   */
  public HipChatMessage() {
    getRequiredTaskParams().add(OUTPUT_PARAMETER);
    getRequiredTaskParams().add(ACCESS_TOKEN);
    getRequiredTaskParams().add(MESSAGE_ROOM);
    getRequiredTaskParams().add(MESSAGE);
  }

  @Override
  public void runTask(final Map<String, Object> jobParameterMap) throws Throwable {
    final String accessToken = getTaskParameterAsString(ACCESS_TOKEN);
    final String messageRoom = getTaskParameterAsString(MESSAGE_ROOM);
    final String messageColor = getTaskParameterAsString(MESSAGE_COLOR);
    final String hipchatMessage = getTaskParameterAsString(MESSAGE);
    final String outputParameter = getTaskParameterAsString(OUTPUT_PARAMETER);
    // Only the token and the room are checked for blank values here; a blank message is passed on
    // to HipChat unchanged.
    if (StringUtils.isBlank(accessToken)) {
      throw new RapidDeployException("Missing parameters: Access Token must be entered.");
    }
    if (StringUtils.isBlank(messageRoom)) {
      throw new RapidDeployException("Missing parameters: Message Room must be entered.");
    }

    HipChatClient client = null;
    try {
      client = new HipChatClient(accessToken);
      final GetRoomRequestBuilder getRoomRequester = client.prepareGetRoomRequestBuilder(messageRoom);
      // The room lookup runs before sending, so an unknown room fails before any notification is
      // attempted.
      final Room room = getRoomRequester.build().execute().get();
      if (room == null) {
        throw new RapidDeployException("Room [" + messageRoom + "] not found.");
      }
      getLog().debug("Room found: " + room.getTopic() + " with Id: " + room.getId());

      final SendRoomNotificationRequestBuilder sendRoomNotificationRequester = client.prepareSendRoomNotificationRequestBuilder(messageRoom, hipchatMessage);
      // MessageColor.valueOf matches enum constant names exactly, so an unknown or wrongly cased
      // value such as "green" throws IllegalArgumentException, which the catch below wraps in a
      // RapidDeployException.
      final MessageColor color = StringUtils.isNotBlank(messageColor) ? MessageColor.valueOf(messageColor) : MessageColor.GREEN;
      getLog().debug("Sending HipChat message is color: " + color.name());
      // setNotify(true) asks HipChat to alert room members; a null NoContent only skips the
      // success log line and does not raise an error.
      final NoContent noContent = sendRoomNotificationRequester.setColor(color).setNotify(true).build().execute().get();

      if (noContent != null) {
        getLog().info("HipChat message was sent successfully.");
      }
    } catch (Exception e) {
      throw new RapidDeployException("Exception occurred sending HipChat Room message: ERROR: " + e.getMessage(), e);
    } finally {
      if(client!=null) {
        client.close();
      }
    }

    getLog().info("Task [ " + getTaskName() + " ]...Initiating job from           : " + outputParameter + "...");
    // The message text is stored under the key named by the outputParameter value, for example
    // "hipchatResult" mapped to "Deploy done". A later task with the same key would overwrite it.
    getJobParams().put(outputParameter, hipchatMessage);
    getLog().info("Task [ " + getTaskName() + " ]...Job result\t               : " + hipchatMessage);
  }

  @Override
  public List<String> getParamsIgnoredInReplacement() {
    return Arrays.asList(OUTPUT_PARAMETER);
  }

}
