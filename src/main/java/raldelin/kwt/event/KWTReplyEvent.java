/*
 * Declares only the KWT_SERVER_REPLY ID and no constructor, so the implicit one calls Event's
 * package-private constructor and sets only the creation time.
 */
package raldelin.kwt.event;

public class KWTReplyEvent extends Event{
	public static final int KWT_SERVER_REPLY=0x1e22;
}
