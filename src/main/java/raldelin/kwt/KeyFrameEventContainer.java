/*
 * Runs a configurable KWTMethod, with an optional sound id, for each of thirteen slots named by
 * the METHOD_ constants, driven by mouse, focus, action, drop and enable events. Each handler
 * picks a slot from the event and from the current pressed and rollover state. When that slot is
 * empty it falls back along a chain, typically ending at METHOD_DEFAULT. performMethod reports
 * whether a method ran, and the sndplayed flag keeps one chain from playing more than one sound.
 */
package raldelin.kwt;

import raldelin.kwt.dnd.DropTargetEvent;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.FocusEvent;
import raldelin.kwt.event.MouseEvent;

public class KeyFrameEventContainer extends Container
{
	public final static int METHOD_DEFAULT = 0,
		METHOD_ENABLED = 1,
		METHOD_DISABLED = 2,
		METHOD_MOUSE_PRESSED = 3,
		METHOD_MOUSE_RELEASED = 4,
		METHOD_MOUSE_ENTERED = 5,
		METHOD_MOUSE_EXITED = 6,
		METHOD_ACTION_PERFORMED = 7,
		METHOD_DROP = 8,
		METHOD_DROP_ENTERED = 9,
		METHOD_DROP_EXITED = 10,
		METHOD_FOCUS_GAINED = 11,
		METHOD_FOCUS_LOST = 12;

	/**
	 * Under PROC_DRAGDOWN, re-entering while pressed does not rerun the pressed method, and
	 * leaving while pressed runs neither the exited nor the default method.
	 */
	public final static int PROC_DEFAULT = 0,
		PROC_DRAGDOWN = 1;

	int proctype = PROC_DEFAULT;
	int pressedX, pressedY;
	boolean pressed = false, rollover = false;

	/**
	 * Both arrays are indexed by METHOD_ ids 0 to 12; any other id throws
	 * ArrayIndexOutOfBoundsException.
	 */
	final KWTMethod[] methods = new KWTMethod[13];
	final int[] sounds = new int[13];
	/**
	 * Set when a sound plays, and cleared only after a method actually runs. So if pressing plays
	 * sound 1000 with no pressed method set, a later fallback call in the same chain stays silent.
	 */
	boolean sndplayed;

	public KeyFrameEventContainer(){
		super();
		// default sounds
		sounds[METHOD_MOUSE_ENTERED] = 1002;
		sounds[METHOD_MOUSE_PRESSED] = 1000;
	}

	public boolean isPressed(){
		return pressed;
	}

	public boolean isRollover(){
		return rollover;
	}

	public void setProcType(int type){
		proctype = type;
	}

	public void setMethod(int id, KWTMethod method){
		methods[id] = method;
	}

	public void setSound(int id, int soundId){
		sounds[id] = soundId;
	}

	public boolean performMethod(int id){
		return performMethod(id, true);
	}

	/**
	 * The boolean result tells callers whether to try their next fallback slot.
	 */
	public boolean performMethod(int id, boolean sound){
		if(sound && !sndplayed && sounds[id] > 0){
			playSound(sounds[id]);
			sndplayed = true;
		}
		if(methods[id] != null){
			performMethod(methods[id]);
			sndplayed = false;
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Same as performMethod, except that the sound is always allowed and the method is run through
	 * performMethodAndWait.
	 */
	public boolean performMethodAndWait(int id){
		if(!sndplayed && sounds[id] > 0){
			playSound(sounds[id]);
			sndplayed = true;
		}
		if(methods[id] != null){
			performMethodAndWait(methods[id]);
			sndplayed = false;
			return true;
		}
		else{
			return false;
		}
	}

	public boolean hasMethod(int id){
		if(methods[id] != null){
			return true;
		}
		else{
			return false;
		}
	}

	public void enabled(){
		processEnableMethod(true);
		super.enabled();
	}

	public void disabled(){
		processEnableMethod(false);
		super.disabled();
	}

	protected void processEnableMethod(boolean enable){
		if(enable) {
			if(!performMethod(METHOD_ENABLED)){
				performMethod(METHOD_DEFAULT);
			}
		}
		else {
			performMethod(METHOD_DISABLED);
		}
	}

	/**
	 * Re-syncs the display to the current drag and rollover state without playing entered, exited
	 * or default sounds. While the pointer is outside, the focus-gained look is kept if the
	 * container is focused and has that method.
	 */
	public void resetMouseMethod(){
		pressed = isDraggingComponent();
		if(rollover){
			if(pressed){
				performMethod(METHOD_MOUSE_PRESSED, false);
			}
			else if(! performMethodAndWait(METHOD_MOUSE_RELEASED)){
				if(! (rollover && performMethod(METHOD_MOUSE_ENTERED, false)) && !(!rollover && performMethod(METHOD_MOUSE_EXITED, false))){
					performMethod(METHOD_DEFAULT, false);
				}
			}
		}
		else{
			if(! (isFocused() && hasMethod(METHOD_FOCUS_GAINED)) && !performMethod(METHOD_MOUSE_EXITED, false)){
				performMethod(METHOD_DEFAULT, false);
			}
		}
	}


	protected boolean processActionEvent(ActionEvent e){
		if(e.getSource() == this){
			performMethod(METHOD_ACTION_PERFORMED);
		}
		return super.processActionEvent(e);
	}

	protected boolean processMouseEvent(MouseEvent e){
		if(e.getSource() == this){
			processMouseMethod(e);
		}
		return super.processMouseEvent(e);
	}

	/**
	 * Ids that the switch does not list still reach e.consume(), while 505 returns before it and
	 * leaves the event unconsumed.
	 */
	protected void processMouseMethod(MouseEvent e){
		switch(e.getID()){
		case 501: // pressed
			pressed = true;
			pressedX = e.getX();
			pressedY = e.getY();
			performMethod(METHOD_MOUSE_PRESSED);
			break;
		case 502: // released
			pressed = false;
			// A focused container with a focus-gained method keeps that look, so mouse release
			// does not replace it.
			if(!(isFocused() && hasMethod(METHOD_FOCUS_GAINED)) && ! performMethodAndWait(METHOD_MOUSE_RELEASED)){
				if(! (rollover && performMethod(METHOD_MOUSE_ENTERED, false)) && !(!rollover && performMethod(METHOD_MOUSE_EXITED, false))){
					performMethod(METHOD_DEFAULT, false);
				}
			}
			break;
		case 505:
			// left unconsumed
			return;
		case 506: // entered
			rollover = true;
			if(!(isFocused() && hasMethod(METHOD_FOCUS_GAINED))){
				if(pressed){
					if(proctype != PROC_DRAGDOWN){
						performMethod(METHOD_MOUSE_PRESSED);
					}
				}
				else{
					performMethod(METHOD_MOUSE_ENTERED);
				}
			}
			break;
		case 507: // exited
			rollover = false;
			if(!(isFocused() && hasMethod(METHOD_FOCUS_GAINED)) && !(proctype == PROC_DRAGDOWN && pressed) && !performMethod(METHOD_MOUSE_EXITED)){
				performMethod(METHOD_DEFAULT);
			}
			break;
		}
		e.consume();
	}

	/**
	 * Each drop event falls back to the matching mouse slot and then to default. The return value
	 * is whatever consumed state the event already has.
	 */
	protected boolean processDropTargetEvent(DropTargetEvent e){
		switch(e.getID()){
		case 3000:
			if(!performMethod(METHOD_DROP_ENTERED)){
				performMethod(METHOD_MOUSE_ENTERED);
			}
			break;
		case 3001:
			if(!performMethod(METHOD_DROP_EXITED) && !performMethod(METHOD_MOUSE_EXITED)){
				performMethod(METHOD_DEFAULT);
			}
			break;
		case 3003:
			if(!performMethod(METHOD_DROP) && !performMethod(METHOD_DROP_EXITED) && !performMethod(METHOD_MOUSE_EXITED)){
				performMethod(METHOD_DEFAULT);
			}
			break;
		}
		return e.isConsumed();
	}

	protected boolean processFocusEvent(FocusEvent e){
		switch(e.getID()){
		case 12288:
			performMethod(METHOD_FOCUS_GAINED);
			break;
		case 12289:
			// The running method is cancelled only when a focus-lost or default method exists to
			// replace it.
			if(hasMethod(METHOD_FOCUS_LOST) || hasMethod(METHOD_DEFAULT)){
				cancelMethod();
			}
			if(!performMethod(METHOD_FOCUS_LOST)){
				if(rollover){
					if(! performMethod(METHOD_MOUSE_ENTERED)){
						performMethod(METHOD_DEFAULT);
					}
				}
				else{
					performMethod(METHOD_DEFAULT);
				}
			}
			break;
		}
		return e.isConsumed();
	}

}
