/*
 * Describes a dice board game made of board spaces, sets of cards with percentage rates, and an
 * optional prize table, in a compact stream format where each array is prefixed by an unsigned
 * byte count. getCard draws a card type from one card set by comparing a random number below 100
 * with running rate totals.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.KMath;

public class DiceGameData implements Externalizable {
	public Space[] spaces;
	public Card[][] cards;
	public TreasureTable prizes;

	/**
	 * Space does not override equals, so this finds the same instance, not an equal copy; returns
	 * -1 when absent.
	 */
	public int indexOf(Space space) {
		for (int i=0; i<spaces.length; i++) {
			if (spaces[i].equals(space)) {
				return i;
			}
		}
		return -1;
	}


	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int num;

		// Counts are unsigned bytes, so at most 255 entries; a count of 0 leaves spaces null
		// rather than empty.
		num = in.readByte() & 0xff;
		if (num > 0) {
			this.spaces = new Space[num];
			for (int i=0; i<num; i++) {
				this.spaces[i] = new Space();
				this.spaces[i].readExternal(in);
			}
		}

		num = in.readByte() & 0xff;
		if (num > 0) {
			this.cards = new Card[num][];
			for (int i=0; i<num; i++) {
				// Each card set has its own byte count, so sets may differ in size.
				int n = in.readByte() & 0xff;
				this.cards[i] = new Card[n];
				for (int j=0; j<n; j++) {
					this.cards[i][j] = new Card();
					this.cards[i][j].readExternal(in);
				}
			}
		}

		// A boolean flag marks whether a prize table follows.
		if (in.readBoolean()) {
			this.prizes = new TreasureTable();
			prizes.readExternal(in);
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		if (this.spaces != null) {
			// writeByte keeps only the low 8 bits, matching the unsigned read.
			out.writeByte(this.spaces.length);
			for (int i=0; i<this.spaces.length; i++) {
				this.spaces[i].writeExternal(out);
			}
		} else {
			out.writeByte(0);
		}

		if (cards != null) {
			out.writeByte(this.cards.length);
			for (int i=0; i<this.cards.length; i++) {
				out.writeByte(this.cards[i].length);
				for (int j=0; j<this.cards[i].length; j++) {
					this.cards[i][j].writeExternal(out);
				}
			}
		} else {
			out.writeByte(0);
		}

		if (this.prizes != null) {
			out.writeBoolean(true);
			this.prizes.writeExternal(out);
		} else {
			out.writeBoolean(false);
		}
	}

	public static class Space {
		public int info;
		public byte type;
		public String name;

		public static final byte
			ONEMORE = 1,
			GM_PLUS = 2,
			SCORE_PLUS = 3,
			SKILL_PLUS = 4,
			EVENT = 5,
			MEDAL = 6,
			TISSUE = 7,
			START = 8,
			STAR_PLUS = 9;

		/**
		 * info is a rate or a card-set index depending on the space type; it is only serialized
		 * for GM_PLUS, SCORE_PLUS, STAR_PLUS and EVENT and stays 0 after reading for other types.
		 */
		public int getRate() {
			return this.info;
		}

		public byte getCardSet() {
			return (byte)this.info;
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			this.type = in.readByte();
			if (type == GM_PLUS || type == SCORE_PLUS|| type == STAR_PLUS || type == EVENT) {
				// readByte is signed, so info comes back in -128 to 127.
				this.info = in.readByte();
			}
			this.name = in.readUTF();
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeByte(this.type);
			if (type == GM_PLUS || type == SCORE_PLUS|| type == STAR_PLUS || type == EVENT) {
				out.writeByte(this.info);
			}
			out.writeUTF(this.name);
		}
	}

	public static class Card {
		public byte type;
		public int rate;

		public static final byte
		MOVE = 1,
		WEAPON = 2,
		CHALLENGE = 3,
		MEDAL = 4,
		NEW_MEDAL = 5;

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			this.type = in.readByte();
			this.rate = in.readByte();
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeByte(this.type);
			out.writeByte(this.rate);
		}
	}

	/**
	 * a comes from KMath.rndi(100) and the first card whose running rate total exceeds it wins;
	 * rates 30 and 50 with a = 45 pick the second card. If a lies beyond all rates, MOVE is
	 * returned. A MEDAL draw becomes NEW_MEDAL while the new_medal setting is on.
	 */
	public byte getCard(int cardset) {
		int a, b;
		a = KMath.rndi(100);
		b = 0;
		for (int i=0; i<this.cards[cardset].length; i++) {
			b += this.cards[cardset][i].rate;
			if (a < b) {
				if (GameSetting.getSetting().new_medal && this.cards[cardset][i].type == Card.MEDAL)
					return Card.NEW_MEDAL;
				return this.cards[cardset][i].type;
			}
		}

		return Card.MOVE;
	}
}
