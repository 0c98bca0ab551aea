package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Saved outfits, chat lines and emotions of a user.
 */
public class UserShortcuts implements Externalizable, Cloneable {
	public AvatorShortcut avatorsc[];
	public ChatShortcut chatsc[];
	public int selavator;
	/** The emotion bar: six slots, item ids of emotions (kind 8) or negated balloon ids (kind 18), 0 empty. */
	public int emotionsc[] = new int[6];

	/**
	 * One saved outfit.
	 */
	public static class AvatorShortcut implements Externalizable, Cloneable {
		public short style;
		public short head;
		public short body;
		public short face;
		public short deco;
		public short accs;
		public short weapon;
		public short voice;
		public short build;
		public int skin;

		public AvatorShortcut() {
		}

		/**
		 * Clears in place the parts that are no longer owned or whose time ran out, and returns
		 * this.
		 */
		public AvatorShortcut validated(UserItems items) {
			if(head != 0 && !usable(items, 1, head))head = 0;
			if(face != 0 && !usable(items, 2, face))face = 0;
			if(body != 0 && !usable(items, 3, body))body = 0;
			if(deco != 0 && !usable(items, 4, deco))deco = 0;
			if(accs != 0 && !usable(items, 5, accs))accs = 0;
			if(weapon != 0 && !usable(items, 7, weapon))weapon = 0;
			if(voice != 0 && !usable(items, 16, voice))voice = 0;
			if(skin != 0 && !usable(items, 9, skin))skin = 0;
			if(build != 0 && !usable(items, 3, build))build = 0;
			return this;
		}

		private static boolean usable(UserItems items, int kind, int id) {
			return items.hasItem(kind, id) && !items.isExpired(kind, id);
		}

		/**
		 * Puts the outfit on ui and returns it.
		 */
		public UserInfo apply(UserInfo ui) {
			ui.style = style;
			ui.head = head;
			ui.face = face;
			ui.body = body;
			ui.deco = deco;
			ui.accs = accs;
			ui.weapon = weapon;
			ui.voice = voice;
			ui.build = build;
			ui.skin = skin;
			return ui;
		}

		/**
		 * True when the style itself is gone; then the whole outfit is of no use.
		 */
		public boolean checkLostItems(UserItems items) {
			return !usable(items, 0, style);
		}

		public boolean equals(Object o) {
			if(o == this)return true;
			if(!(o instanceof AvatorShortcut))return false;
			AvatorShortcut a = (AvatorShortcut)o;
			return style == a.style && head == a.head && body == a.body && face == a.face
				&& deco == a.deco && accs == a.accs && weapon == a.weapon && voice == a.voice
				&& build == a.build && skin == a.skin;
		}

		public int hashCode() {
			return ((style * 31 + head) * 31 + body) * 31 + face + skin;
		}

		public AvatorShortcut clone() {
			try {
				return (AvatorShortcut)super.clone();
			} catch(CloneNotSupportedException e) {
				return null;
			}
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeShort(style);
			out.writeShort(head);
			out.writeShort(body);
			out.writeShort(face);
			out.writeShort(deco);
			out.writeShort(accs);
			out.writeShort(weapon);
			out.writeShort(voice);
			out.writeShort(build);
			out.writeInt(skin);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			style = in.readShort();
			head = in.readShort();
			body = in.readShort();
			face = in.readShort();
			deco = in.readShort();
			accs = in.readShort();
			weapon = in.readShort();
			voice = in.readShort();
			build = in.readShort();
			skin = in.readInt();
		}
	}

	/**
	 * A chat line with an emotion (an emotion item of kind 8 or 18).
	 */
	public static class ChatShortcut implements Externalizable, Cloneable {
		public String msg;
		byte emokind = 8;
		int emoid;

		public ChatShortcut() {
		}

		public int getEmoID() {
			return emoid;
		}

		public byte getEmoKind() {
			return emokind;
		}

		/**
		 * null or the "no emotion" entry (id 0) clears the emotion.
		 */
		public void setEmotion(UserItems.Item i) {
			if(i == null) {
				emokind = 8;
				emoid = 0;
			} else {
				emokind = i.kind;
				emoid = i.id;
			}
		}

		public ChatShortcut clone() {
			try {
				return (ChatShortcut)super.clone();
			} catch(CloneNotSupportedException e) {
				return null;
			}
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeObject(msg);
			out.writeByte(emokind);
			out.writeInt(emoid);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			msg = (String)in.readObject();
			emokind = in.readByte();
			emoid = in.readInt();
		}
	}

	public UserShortcuts() {
	}

	public AvatorShortcut getAvatorShortcut(int i) {
		if(avatorsc == null || i < 0 || i >= avatorsc.length)return null;
		return avatorsc[i];
	}

	public int getAvatorShortcutSize() {
		return avatorsc == null ? 0 : avatorsc.length;
	}

	public void setAvatorShortcut(int i, AvatorShortcut a) {
		if(i < 0)return;
		if(avatorsc == null || i >= avatorsc.length) {
			if(a == null)return;
			AvatorShortcut[] n = new AvatorShortcut[i + 1];
			if(avatorsc != null)System.arraycopy(avatorsc, 0, n, 0, avatorsc.length);
			avatorsc = n;
		}
		avatorsc[i] = a;
	}

	/**
	 * Fills chatsc with n default lines ($chatshortcut.N texts, the owned emotions in turn) and
	 * returns the first.
	 */
	public ChatShortcut getDefaultChatShortcut(int n, UserItems items) {
		GameSetting set = GameSetting.getSetting();
		UserItems.Item[] emo = items == null ? new UserItems.Item[0] : items.getList(new int[] { 8, 18 });
		chatsc = new ChatShortcut[n];
		for(int i = 0; i < n; i++) {
			ChatShortcut c = new ChatShortcut();
			c.msg = set.getLocalTextOrNull("$chatshortcut." + i);
			if(i < emo.length)c.setEmotion(emo[i]);
			chatsc[i] = c;
		}
		return n > 0 ? chatsc[0] : null;
	}

	public UserShortcuts clone() {
		try {
			UserShortcuts s = (UserShortcuts)super.clone();
			if(avatorsc != null) {
				s.avatorsc = new AvatorShortcut[avatorsc.length];
				for(int i = 0; i < avatorsc.length; i++)
					if(avatorsc[i] != null)s.avatorsc[i] = avatorsc[i].clone();
			}
			if(chatsc != null) {
				s.chatsc = new ChatShortcut[chatsc.length];
				for(int i = 0; i < chatsc.length; i++)
					if(chatsc[i] != null)s.chatsc[i] = chatsc[i].clone();
			}
			if(emotionsc != null)s.emotionsc = emotionsc.clone();
			return s;
		} catch(CloneNotSupportedException e) {
			return null;
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(avatorsc);
		out.writeObject(chatsc);
		out.writeInt(selavator);
		out.writeObject(emotionsc);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		avatorsc = (AvatorShortcut[])in.readObject();
		chatsc = (ChatShortcut[])in.readObject();
		selavator = in.readInt();
		emotionsc = (int[])in.readObject();
	}
}
