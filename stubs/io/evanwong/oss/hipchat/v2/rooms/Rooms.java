package io.evanwong.oss.hipchat.v2.rooms;

import java.util.List;

/** Stand-in (see HipChatClient): the room list. */
public class Rooms {

	private final List<RoomItem> items;

	public Rooms(List<RoomItem> items) {
		this.items = items;
	}

	public List<RoomItem> getItems() {
		return items;
	}
}
