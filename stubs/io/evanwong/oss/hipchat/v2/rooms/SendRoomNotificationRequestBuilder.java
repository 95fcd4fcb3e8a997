package io.evanwong.oss.hipchat.v2.rooms;

import io.evanwong.oss.hipchat.v2.HipChatClient;
import io.evanwong.oss.hipchat.v2.commons.NoContent;
import io.evanwong.oss.hipchat.v2.commons.Request;

import org.json.JSONObject;

/** Stand-in (see HipChatClient): POST /room/{id or name}/notification. */
public class SendRoomNotificationRequestBuilder {

	private final HipChatClient client;
	private final String roomIdOrName;
	private final String message;
	private MessageColor color;
	private boolean notify;

	public SendRoomNotificationRequestBuilder(HipChatClient client, String roomIdOrName, String message) {
		this.client = client;
		this.roomIdOrName = roomIdOrName;
		this.message = message;
	}

	public SendRoomNotificationRequestBuilder setColor(MessageColor color) {
		this.color = color;
		return this;
	}

	public SendRoomNotificationRequestBuilder setNotify(boolean notify) {
		this.notify = notify;
		return this;
	}

	public Request<NoContent> build() {
		JSONObject body = new JSONObject().put("message", message).put("notify", notify);
		if (color != null) {
			body.put("color", color.name().toLowerCase());
		}
		return new Request<NoContent>(() -> {
			client.call("POST", HipChatClient.room(roomIdOrName) + "/notification", body);
			return new NoContent();
		});
	}
}
