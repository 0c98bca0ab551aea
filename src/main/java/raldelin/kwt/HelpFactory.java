/*
 * Builds a help Component for whatever object triggers the help request.
 */
package raldelin.kwt;

public abstract interface HelpFactory{

	public Component createHelp(Object trigger);
}
