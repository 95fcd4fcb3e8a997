/*
 * Supplies autocomplete suggestions of HipChat room names for a task parameter. getRoomNames
 * fetches all room names with the access token read from the task parameter and caches them
 * together with that token. It fetches again only when the cache is empty or the token has
 * changed. complete copies the cached list and, for a non-blank query, keeps only the names
 * accepted by StartWithPredicate.
 */
package com.jalvilia.rapiddeploy.plugins.social.hipchat.task.parameter;

import com.jalvilia.rapiddeploy.domain.task.parameter.AbstractParameterType;
import com.jalvilia.rapiddeploy.domain.task.parameter.AutocompleteParameterType;
import com.jalvilia.rapiddeploy.utilities.collections.StartWithPredicate;

import io.evanwong.oss.hipchat.v2.HipChatClient;
import io.evanwong.oss.hipchat.v2.rooms.GetAllRoomsRequestBuilder;
import io.evanwong.oss.hipchat.v2.rooms.RoomItem;
import io.evanwong.oss.hipchat.v2.rooms.Rooms;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RoomSelectionParameterType extends AbstractParameterType implements AutocompleteParameterType {

  private static final Log log;
  static {
    log = LogFactory.getLog(RoomSelectionParameterType.class);
  }
  private static final long serialVersionUID = -954877654494011686L;

  private static final String ACCESS_TOKEN_PARAMETER_NAME = "accessTokenParameterName";
  private String accessToken;
  private List<String> roomNames;

  @Override
  public void updateParameters() {
  }

  @Override
  public boolean isConfigurable() {
    return false;
  }

  @Override
  public List<String> complete(final String query) {
    if (log.isDebugEnabled()) {
      log.debug("complete -> query: " + query);
    }

    // The copy keeps the filter from removing names out of the cached list.
    final List<String> roomNames = new ArrayList<String>(getRoomNames());
    if (StringUtils.isNotBlank(query)) {
      CollectionUtils.filter(roomNames, new StartWithPredicate(query));
    }

    return roomNames;
  }

  public List<String> getRoomNames() {
    final String taskAccessToken = getTaskParameterValue(ACCESS_TOKEN_PARAMETER_NAME);
    // A null cache or a different token triggers a fresh fetch; equals also treats two null tokens
    // as equal.
    if (roomNames==null || !StringUtils.equals(taskAccessToken, accessToken)) {
      accessToken = taskAccessToken;
      // The empty list is cached before the request, so if the fetch fails it stays cached and
      // empty until the token changes.
      roomNames = new ArrayList<String>();
      HipChatClient client = null;
      try {
        client = new HipChatClient(accessToken);
        final GetAllRoomsRequestBuilder getAllRoomsRequester = client.prepareGetAllRoomsRequestBuilder(accessToken);
        final Rooms rooms = getAllRoomsRequester.build().execute().get();
        if (rooms!=null && CollectionUtils.isNotEmpty(rooms.getItems())) {
          for (RoomItem roomItem : rooms.getItems()) {
            // Null items and blank names are skipped, so the list holds only usable names, in the
            // order HipChat returns them.
            if (roomItem!=null && StringUtils.isNotBlank(roomItem.getName())) {
              roomNames.add(roomItem.getName());
            }
          }
        }
      } catch (Exception e) {
        // Errors are only logged, and callers then receive an empty or partial list instead of an
        // exception.
        log.error(e.getMessage(), e);
      } finally {
        if(client!=null) {
          client.close();
        }
      }
    }

    return roomNames;
  }
}
