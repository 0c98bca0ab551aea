package raldelin.scp;

public interface FrameStopper{
	/**
	 * An internal processing demanded when an exception occurs now.
	 * @return false if this doesn't undertake managing fx. Execution will be stopped.
	 *         true if this delegates managing fx. The exception handling is advanced
	 * by the extended signal of the script.
	 * 
	 * When it cannot manage fx, FrameStopper is also reported and it's necessary to cope with it.
	 */
	boolean stopping(KFrame fx);
}
