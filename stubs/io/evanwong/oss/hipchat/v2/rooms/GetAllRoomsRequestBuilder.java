package io.evanwong.oss.hipchat.v2.rooms;

import io.evanwong.oss.hipchat.v2.HipChatClient;
import io.evanwong.oss.hipchat.v2.commons.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** Stand-in (see HipChatClient): GET /room, the rooms the token may see. */
public class GetAllRoomsRequestBuilder {

	private final HipChatClient client;

	public GetAllRoomsRequestBuilder(HipChatClient client) {
		this.client = client;
	}

	public Request<Rooms> build() {
		return new Request<Rooms>(() -> {
			List<RoomItem> items = new ArrayList<RoomItem>();
			JSONArray rooms = client.call("GET", "/room", null).getJSONArray("items");
			for (int i = 0; i < rooms.length(); i++) {
				items.add(new RoomItem(rooms.getJSONObject(i).optString("name", null)));
			}
			return new Rooms(items);
		});
	}
}
