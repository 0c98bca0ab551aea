package raldelin.kwt.event;

public class TextEvent extends Event{
	public static final int TEXT_VALUE_CHANGED=0x82100;
	/**
	 * The source is set here.
	 */
	public TextEvent(int id, Object source){
		super(id);
		setSource(source);
	}
}
