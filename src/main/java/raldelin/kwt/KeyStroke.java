/*
 * Holds a key code with modifier bits and is built only through the static factories. The command
 * variants OR in the console's command modifier.
 */
package raldelin.kwt;

import raldelin.app.Console;

public class KeyStroke
{
	int keyCode;
	int modifiers;

	private KeyStroke(int keyCode, int modifires)
	{
		this.keyCode = keyCode;
		this.modifiers = modifires;
	}

	public int getKeyCode()
	{
		return keyCode;
	}

	public int getModifiers()
	{
		return modifiers;
	}

	public static KeyStroke getKeyStroke(int keyCode, int modifires)
	{
		return new KeyStroke(keyCode, modifires);
	}

	public static KeyStroke getKeyStroke(int keyCode)
	{
		return getKeyStroke(keyCode, 0);
	}

	public static KeyStroke getCommandKeyStroke(int keyCode, int additionalModifires)
	{
		// Because the modifiers are combined with OR, passing the command bit again in
		// additionalModifires changes nothing.
		return getKeyStroke(keyCode, additionalModifires | Console.getConsole().getCommandModifier());
	}

	public static KeyStroke getCommandKeyStroke(int keyCode)
	{
		return getCommandKeyStroke(keyCode, 0);
	}
}
