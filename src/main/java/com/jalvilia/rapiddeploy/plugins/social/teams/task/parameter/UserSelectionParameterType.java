/*
 * Supplies autocomplete suggestions of user display names for a task parameter. Users are looked
 * up through GraphUtils, using connection values read from three other task parameters. The last
 * query, the connection values and the resulting names are kept in fields, so repeated calls with
 * the same inputs return the cached list without contacting Graph.
 */
package com.jalvilia.rapiddeploy.plugins.social.teams.task.parameter;

import com.microsoft.graph.models.User;
import com.microsoft.graph.requests.GraphServiceClient;
import com.jalvilia.rapiddeploy.domain.task.parameter.AbstractParameterType;
import com.jalvilia.rapiddeploy.domain.task.parameter.AutocompleteParameterType;
import com.jalvilia.rapiddeploy.plugins.social.teams.utils.GraphUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserSelectionParameterType extends AbstractParameterType implements AutocompleteParameterType {

  private static final Log log = LogFactory.getLog(UserSelectionParameterType.class);

  /**
   * Name of the parameter that contains the Directory ID value.
   */
  private static final String DIRECTORY_ID_PARAMETER_NAME = "directoryIDParameterName";

  /**
   * Name of the parameter that contains the Application ID value.
   */
  private static final String APPLICATION_ID_PARAMETER_NAME = "applicationIDParameterName";

  /**
   * Name of the parameter that contains the Application Secret value.
   */
  private static final String APPLICATION_SECRET_PARAMETER_NAME = "applicationSecretParameterName";

  /**
   * Serial Version UID.
   */
  private static final long serialVersionUID = -954877654494011686L;

  /**
   * These five fields form the cache for complete: the inputs of the last lookup and the names it
   * produced; displayNames stays null until the first call.
   */
  private String directoryId;
  private String applicationId;
  private String applicationSecret;
  private String startWithQuery;
  private List<String> displayNames;

  @Override
  public void updateParameters() {
    // Do nothing
  }

  @Override
  public boolean isConfigurable() {
    return false;
  }

  @Override
  public List<String> complete(String query) {

    if (log.isDebugEnabled()) {
      log.debug("complete -> query: " + query);
    }

    String taskDirectoryId = getTaskParameterValue(DIRECTORY_ID_PARAMETER_NAME);
    String taskApplicationId = getTaskParameterValue(APPLICATION_ID_PARAMETER_NAME);
    String taskApplicationSecret = getTaskParameterValue(APPLICATION_SECRET_PARAMETER_NAME);

    // A new lookup runs on the first call, or when the query or any of the three connection values
    // differs from the cached one; StringUtils.equals treats two nulls as equal, so repeating a
    // null query still hits the cache.
    if ((displayNames == null) || !StringUtils.equals(query, startWithQuery) || !StringUtils.equals(taskDirectoryId, directoryId)
        || !StringUtils.equals(taskApplicationId, applicationId) || !StringUtils.equals(taskApplicationSecret, applicationSecret)) {
      // Query or connection settings were modified;
      startWithQuery = query;
      // The cache keys are updated before the lookup, so when the lookup fails, the empty list is
      // cached and the same inputs return it without retrying.
      directoryId = taskDirectoryId;
      applicationId = taskApplicationId;
      applicationSecret = taskApplicationSecret;
      displayNames = new ArrayList<>();

      try {
        GraphServiceClient<Request> graphClient = GraphUtils.createClient(taskDirectoryId, taskApplicationId, taskApplicationSecret);
        // A blank query lists users without a filter; otherwise only names starting with the query
        // are returned, and only from the first page of results.
        for (User user : GraphUtils.findUsers(graphClient, startWithQuery)) {
          displayNames.add(user.displayName);
        }
      } catch (Exception e) {
        // Errors are only logged, and the caller then gets the empty list, because no name is
        // added when client creation or the lookup throws.
        log.error(e.getMessage(), e);
      }
    }
    return displayNames;
  }
}
