/*
 * Maps command names to int IDs; an unknown name yields 0, and re-registering a name replaces its
 * ID.
 */
package raldelin.net;

import java.util.HashMap;

public class CommandRegistory {
	final HashMap reg;
	public CommandRegistory() {
		reg = new HashMap();
	}
	public void registerCommand(String name, int id) {
		reg.put(name, new Integer(id));
	}
	public int getID(String name) {
		Integer i = (Integer)reg.get(name);
		return i != null ? i.intValue() : 0;
	}
}
