/*
 * Scrollbar built by passing 0 to the KWTScrollbar constructor.
 */
package raldelin.kwt;

public class VScrollBar extends KWTScrollbar{
public VScrollBar(){
  super(0);
}
}
