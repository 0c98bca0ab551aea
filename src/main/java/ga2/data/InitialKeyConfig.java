/*
 * Default key bindings built on the client key map. The constructor sets thirteen key codes,
 * checkInit tests whether a given map still equals them, and keyString turns one of the eight
 * action slots into a one-letter label.
 */
package ga2.data;

import ga2.setting.ClientSetting;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.kwt.event.KeyCode;

public class InitialKeyConfig extends ClientSetting.KeyMap implements KeyCode {
	public static final int AIM = 0;
	public static final int ATK1 = 1;
	public static final int ATK2 = 2;
	public static final int JUMP = 3;
	public static final int HOT1 = 4;
	public static final int HOT2 = 5;
	public static final int HOT3 = 6;
	public static final int HOT4 = 7;
	public InitialKeyConfig() {
		this.aim	= 90;
		this.atk1	= 67;
		this.atk2	= 88;
		this.jump	= 86;
		this.hot1	= 65;
		this.hot2	= 83;
		this.hot3	= 68;
		this.hot4	= 70;
		this.weapon	= 32;
		this.up		= 38;
		this.down	= 40;
		this.right	= 39;
		this.left	= 37;
	}
	/**
	 * All thirteen fields must match; a null map gives false.
	 */
	public boolean checkInit(ClientSetting.KeyMap km) {
		if(km != null && (this.aim == km.aim && this.atk1 == km.atk1 && this.atk2 == km.atk2 && this.jump == km.jump &&
				this.weapon == km.weapon && this.up == km.up && this.down == km.down && this.right == km.right && this.left == km.left &&
				this.hot1 == km.hot1 && this.hot2 == km.hot2 && this.hot3 == km.hot3 && this.hot4 == km.hot4)) return true;
		return false;
	}
	/**
	 * Only ids 0..7, the constants above, are mapped; any other id gives "...".
	 */
	public String keyString(int id) {
		switch(id) {
			case AIM:	return i2s(this.aim);
			case ATK1:	return i2s(this.atk1);
			case ATK2:	return i2s(this.atk2);
			case JUMP:	return i2s(this.jump);
			case HOT1:	return i2s(this.hot1);
			case HOT2:	return i2s(this.hot2);
			case HOT3:	return i2s(this.hot3);
			case HOT4:	return i2s(this.hot4);
		}
		return "...";
	}
	/**
	 * Only the low eight bits are kept, and only codes 65..90 yield a letter; any other code,
	 * including the weapon and arrow-key defaults, gives "...".
	 */
	static String i2s(int key) {
		char ch = (char)(key & 0xff);
		if (ch >= 'A' && ch <= 'Z') return String.valueOf(ch);
		return "...";
	}
	/**
	 * Only the eight action keys are streamed, jump first. Weapon and the arrow keys are not
	 * written, so after readExternal they keep their constructor values. Reads are masked to
	 * 0..65535, so codes outside that range do not round-trip.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeShort(this.jump);
		out.writeShort(this.atk1);
		out.writeShort(this.atk2);
		out.writeShort(this.aim);
		out.writeShort(this.hot1);
		out.writeShort(this.hot2);
		out.writeShort(this.hot3);
		out.writeShort(this.hot4);
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.jump	= in.readShort() & 0xffff;
		this.atk1	= in.readShort() & 0xffff;
		this.atk2	= in.readShort() & 0xffff;
		this.aim	= in.readShort() & 0xffff;
		this.hot1	= in.readShort() & 0xffff;
		this.hot2	= in.readShort() & 0xffff;
		this.hot3	= in.readShort() & 0xffff;
		this.hot4	= in.readShort() & 0xffff;
	}
}
