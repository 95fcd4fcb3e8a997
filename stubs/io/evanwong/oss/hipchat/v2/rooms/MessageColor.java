package io.evanwong.oss.hipchat.v2.rooms;

/** Stand-in (see HipChatClient): the background colours of a room notification. */
public enum MessageColor {
	YELLOW, GREEN, RED, PURPLE, GRAY, RANDOM
}
