package raldelin.kwt.event;

import raldelin.kwt.KWTManager;

public class TimerEvent extends Event{
	public static final int TIMER_INVOKED=0x2801;
	long timing;
	Object arg;
	/**
	 * The event is handed out by the EventQueue once the KWT clock reaches now plus delay (ms),
	 * and the dispatch thread then calls timerInvoked. Subclasses override timerInvoked.
	 */
	public TimerEvent(int delay, Object _arg){
		super(TIMER_INVOKED);
		timing=KWTManager.getClock().getTime()+delay;
		arg=_arg;
	}
	public long getTiming(){
		return timing;
	}
	public Object getArgument(){
		return arg;
	}
	public TimerEvent getTimerProc(){
		return this;
	}
	public void timerInvoked(TimerEvent e){
	}
}
