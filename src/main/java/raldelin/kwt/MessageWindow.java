/*
 * A Window subtype that is constructed from a message string.
 */
package raldelin.kwt;

public class MessageWindow extends Window {
	
	public MessageWindow(String message) {
		
	}
}
