package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Saved outfits, chat lines and emotions of a user.
 */
public class UserShortcuts
		implements Externalizable, Cloneable
{
	public AvatorShortcut	avatorsc[];
	public ChatShortcut		chatsc[];
	public int				selavator;
	public int				emotionsc[];

	public static class AvatorShortcut
			implements Externalizable, Cloneable
	{
		public short	style;
		public short	head;
		public short	body;
		public short	face;
		public short	deco;
		public short	accs;
		public short	weapon;
		public short	voice;
		public short	build;
		public int		skin;

		public AvatorShortcut() {
		}

		public AvatorShortcut validated(UserItems items) {
			throw new UnsupportedOperationException("not written yet");
		}
		public UserInfo apply(UserInfo ui) {
			throw new UnsupportedOperationException("not written yet");
		}
		public boolean checkLostItems(UserItems items) {
			throw new UnsupportedOperationException("not written yet");
		}
		public boolean equals(Object o) {
			throw new UnsupportedOperationException("not written yet");
		}
		public int hashCode() {
			throw new UnsupportedOperationException("not written yet");
		}
		public AvatorShortcut clone() {
			throw new UnsupportedOperationException("not written yet");
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			throw new UnsupportedOperationException("not written yet");
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			throw new UnsupportedOperationException("not written yet");
		}
	}

	public static class ChatShortcut
			implements Externalizable, Cloneable
	{
		public String	msg;

		public ChatShortcut() {
		}

		public int getEmoID() {
			throw new UnsupportedOperationException("not written yet");
		}
		public byte getEmoKind() {
			throw new UnsupportedOperationException("not written yet");
		}
		public void setEmotion(UserItems.Item i) {
			throw new UnsupportedOperationException("not written yet");
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			throw new UnsupportedOperationException("not written yet");
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			throw new UnsupportedOperationException("not written yet");
		}
	}

	public UserShortcuts() {
	}

	public AvatorShortcut getAvatorShortcut(int i) {
		throw new UnsupportedOperationException("not written yet");
	}
	public int getAvatorShortcutSize() {
		throw new UnsupportedOperationException("not written yet");
	}
	public void setAvatorShortcut(int i, AvatorShortcut a) {
		throw new UnsupportedOperationException("not written yet");
	}
	public ChatShortcut getDefaultChatShortcut(int i, UserItems items) {
		throw new UnsupportedOperationException("not written yet");
	}
	public UserShortcuts clone() {
		throw new UnsupportedOperationException("not written yet");
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		throw new UnsupportedOperationException("not written yet");
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		throw new UnsupportedOperationException("not written yet");
	}
}
