package io.evanwong.oss.hipchat.v2.rooms;

/** Stand-in (see HipChatClient): a room as the API describes it. */
public class Room {

	private final Integer id;
	private final String topic;

	public Room(Integer id, String topic) {
		this.id = id;
		this.topic = topic;
	}

	public Integer getId() {
		return id;
	}

	public String getTopic() {
		return topic;
	}
}
