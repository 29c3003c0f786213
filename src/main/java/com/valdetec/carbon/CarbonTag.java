/*
 * Tags marking direction, read, deleted, done and content state.
 */
package com.valdetec.carbon;

public enum CarbonTag {
	READ,
	READALL,
	UNREAD,
	UNREADALL,
	DELETED,
	UNDELETED,
	DONE,
	INCOMING,
	OUTGOING,
    MMS,
    ERROR,
	VOICE
}
