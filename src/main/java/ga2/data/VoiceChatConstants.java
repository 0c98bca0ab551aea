/*
 * Groups the integer voice chat constants for setting indexes, modes and states, plus a default
 * STUN port; interface fields are implicitly public static final, so implementers use them
 * unqualified.
 */
package ga2.data;

public interface VoiceChatConstants{
	static final int INDEX_TYPE = 0;
	static final int INDEX_THRESHOLD = 1;
	static final int INDEX_VOLUME = 2;
	static final int INDEX_CHANGEPITCH = 3;

	static final int TYPE_DISABLED = 0;
	static final int TYPE_RECEIVE_ONLY = 1;
	static final int TYPE_SEND_RECEIVE = 2;

	static final int DEFAULT_STUNSERVER_PORT = 23456;

	static final int STATE_DISABLE = 0;
	static final int STATE_PREPARE = 1;
	static final int STATE_READY = 2;
	static final int STATE_SPEAKING = 3;
	static final int STATE_PAUSE = 4;
	static final int STATE_FAILURE = 5;
}
