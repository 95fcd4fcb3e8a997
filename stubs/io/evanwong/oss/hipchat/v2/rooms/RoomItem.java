package io.evanwong.oss.hipchat.v2.rooms;

/** Stand-in (see HipChatClient): one room of the room list. */
public class RoomItem {

	private final String name;

	public RoomItem(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
