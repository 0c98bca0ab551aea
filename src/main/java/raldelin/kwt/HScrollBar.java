/*
 * Scrollbar whose only behavior is passing 1 to the KWTScrollbar constructor.
 */
package raldelin.kwt;

public class HScrollBar extends KWTScrollbar{
	public HScrollBar(){
		super(1);
	}
}
