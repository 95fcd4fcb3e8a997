package io.evanwong.oss.hipchat.v2;

import io.evanwong.oss.hipchat.v2.rooms.GetAllRoomsRequestBuilder;
import io.evanwong.oss.hipchat.v2.rooms.GetRoomRequestBuilder;
import io.evanwong.oss.hipchat.v2.rooms.SendRoomNotificationRequestBuilder;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Stand-in for the HipChat API v2 client (hipchat-java), whose published build reads a Jackson
 * field that the Jackson of this program no longer has. Only the members that the HipChat task and
 * its room parameter call. Each request goes over HTTP to the base URL in the system property
 * "hipchat.url" (default https://api.hipchat.com/v2) with the access token as a Bearer token.
 */
public class HipChatClient {

	private final String baseUrl = System.getProperty("hipchat.url", "https://api.hipchat.com/v2");
	private final String accessToken;
	private final HttpClient http = HttpClient.newHttpClient();

	public HipChatClient(String accessToken) {
		this.accessToken = accessToken;
	}

	public GetRoomRequestBuilder prepareGetRoomRequestBuilder(String roomIdOrName) {
		return new GetRoomRequestBuilder(this, roomIdOrName);
	}

	public SendRoomNotificationRequestBuilder prepareSendRoomNotificationRequestBuilder(String roomIdOrName, String message) {
		return new SendRoomNotificationRequestBuilder(this, roomIdOrName, message);
	}

	public GetAllRoomsRequestBuilder prepareGetAllRoomsRequestBuilder(String accessToken) {
		return new GetAllRoomsRequestBuilder(new HipChatClient(accessToken));
	}

	public void close() {
	}

	/** The room part of a path: the id or the encoded name. */
	public static String room(String roomIdOrName) {
		return "/room/" + URLEncoder.encode(roomIdOrName, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/** Sends the request; the JSON answer, or null when there is none; an error status throws. */
	public JSONObject call(String method, String path, JSONObject body) throws IOException, InterruptedException {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path))
				.header("Authorization", "Bearer " + accessToken)
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()));
		if (body != null) {
			request.header("Content-Type", "application/json");
		}
		HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() >= 400) {
			throw new IOException("HipChat answered " + response.statusCode() + " to " + method + " " + path + ": " + response.body());
		}
		return response.body() == null || response.body().isBlank() ? null : new JSONObject(response.body());
	}
}
