package io.evanwong.oss.hipchat.v2.commons;

/** Stand-in (see HipChatClient): the result of a call that answers with no content. */
public class NoContent {
}
