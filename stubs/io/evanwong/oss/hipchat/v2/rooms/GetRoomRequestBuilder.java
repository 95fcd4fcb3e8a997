package io.evanwong.oss.hipchat.v2.rooms;

import io.evanwong.oss.hipchat.v2.HipChatClient;
import io.evanwong.oss.hipchat.v2.commons.Request;

import org.json.JSONObject;

/** Stand-in (see HipChatClient): GET /room/{id or name}. */
public class GetRoomRequestBuilder {

	private final HipChatClient client;
	private final String roomIdOrName;

	public GetRoomRequestBuilder(HipChatClient client, String roomIdOrName) {
		this.client = client;
		this.roomIdOrName = roomIdOrName;
	}

	public Request<Room> build() {
		return new Request<Room>(() -> {
			JSONObject room = client.call("GET", HipChatClient.room(roomIdOrName), null);
			return new Room(room.optInt("id"), room.optString("topic", null));
		});
	}
}
