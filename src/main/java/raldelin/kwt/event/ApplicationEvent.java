/*
 * Event with no payload that signals application-wide changes: repaint, quit request, activation,
 * deactivation and resize.
 */
package raldelin.kwt.event;

public class ApplicationEvent extends Event{
  public static final int REPAINT=0x834;
	public static final int QUIT_REQUESTED=0x835;
  public static final int ACTIVATED=0x836;
  public static final int DEACTIVATED=0x837;
  public static final int RESIZED=0x838;
	public ApplicationEvent(int id){
		super(id);
	}
}
