/*
 * Describes one tech: its input conditions (button, cursor, states, requires, key), its damage and
 * rate values, its display data and the script model that drives it. Matching rules decide whether
 * two techs clash (duplicates), whether a balance-adjusted tech replaces a listed one
 * (adjustTech), and how techs order and hash (getSortScore). getScriptModelData resolves the
 * script model lazily and caches it in resource and techsmd until flush clears them; preload
 * forces that load early. writeExternal and readExternal share one compact field order, and some
 * fields are present only when a bit in the packed flag byte is set.
 */
package ga2.data;

import ga2.setting.GameSetting;
import ga2.stage.StagePlayerData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import raldelin.data.ScriptModelData;
import raldelin.gfx.Animation;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.img.GCTexture;
import raldelin.gfx.img.Texture;
import raldelin.io.Resource;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;

public class TechData implements Externalizable, Cloneable {

	public static final int ICON_LPUNCH		=  0;
	public static final int ICON_RPUNCH		=  1;
	public static final int ICON_LKICK		=  2;
	public static final int ICON_RKICK		=  3;
	public static final int ICON_LCHOP		=  4;
	public static final int ICON_RCHOP		=  5;
	public static final int ICON_ELBOW		=  6;
	public static final int ICON_KNEE		=  7;
	public static final int ICON_HEAD		=  8;
	public static final int ICON_BODY		=  9;
	public static final int ICON_HARITE		= 10;
	public static final int ICON_ROLLING	= 11;

	public static final int ICON_BAKURETU	= 100;

	public String name;
	public String techset;
	public String changetechset;
	public String krtechset;
	public String[] scp;
	public String ctr;
	public boolean combotech;
	public boolean combolockbutton;
	public String key;

	/**
	 * Shared reference to another tech: clone copies the reference, and TechOwner.generalTechGroup
	 * fills it only where it is still null.
	 */
	public TechData group;

	public int button;
	/**
	 * -1 marks no cursor; getSortScore adds bit 24 only when this differs from -1, and it
	 * serializes as byte 0xff, which reads back signed as -1.
	 */
	public int cursor = -1;
	public int states;
	public int requires;

	public int damage;
	public int groggydamage;
	public float strrate = 0.8f;
	public float tecrate = 0.1f;
	public float spdrate = 0.0f;

	public int hp;
	public int mp;
	public int chargetype;
	public String chargescp;
	public Animation chargeanime_stop;
	public Animation chargeanime_walk;
	public int usevoltage;
	public int homing = 1;

	public int attr;
	public boolean ignoreguard;

	public int[] icon;

	public int accsvanish;
	public int sortprio;

	public boolean checkability;
	/**
	 * Both keep 0xff unless checkability is set, because they are serialized only in that case.
	 */
	public int checktype     = 0xff;
	public int checktype_rev = 0xff;

	public boolean turndisabled;

	public int timelimit;
	public int usablenum;

	public boolean teclistdisable;
	public boolean movablecharge;

	public int adjustbalanceflags;

	Resource resource;
	ScriptModelData techsmd;

	public static int bit(int i) { return RaldelinUtil.f(true, i); }

	/**
	 * True when this tech's adjust flags share at least one bit with the flags enabled in the
	 * global GameSetting; for example 0b0110 against 0b0010 gives true.
	 */
	public boolean adjustTech() {
		if((adjustbalanceflags & GameSetting.getSetting().adjustbalanceflags) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/** falseが返されたらその技は行えない **/
	public boolean adjustTech(ArrayList tlist) {

		// A tech without adjust flags is always usable and leaves the list untouched.
		if(adjustbalanceflags == 0) {
			return true;
		}

		// The tech is flagged but the current setting does not enable it, so it is refused and the
		// list is left alone.
		if(!adjustTech()) {
			return false;
		}

		// Entries may be StagePlayerData.Tech wrappers or bare TechData; anything else is skipped.
		// The first entry with the same states, button, requires and checkability (and the same
		// chargetype when checkability is on) is removed, and at most one entry goes.
		for(int i = 0; i < tlist.size(); i++) {

			TechData td = null;

			Object t = tlist.get(i);
			if(t instanceof StagePlayerData.Tech) {
				td = ((StagePlayerData.Tech)t).data;
			}
			if(t instanceof TechData) {
				td = (TechData)t;
			}

			if(td == null) {
				continue;
			}

			if(td.states      != this.states)    continue;
			if(td.button      != this.button)    continue;
			if(td.requires    != this.requires)  continue;
			if(td.checkability != this.checkability) continue;
			if(td.checkability) {
				if(td.chargetype != this.chargetype) continue;
			}

			tlist.remove(i);
			break;
		}

		return true;
	}

	public boolean duplicates(TechData t) {

		if(t.button  != this.button) return false;
		// States only need to cover this tech's bits: with this.states 16, a t.states of 272
		// passes while 8 fails. All the other conditions must match exactly.
		if((t.states & this.states) != this.states) return false;
		if(t.requires  != this.requires)  return false;
		if(t.cursor    != this.cursor)    return false;
		if(!RaldelinUtil.equals(t.key, this.key)) return false;
		if(t.hp != this.hp) return false;
		if(t.mp != this.mp) return false;

		if(t.checkability != this.checkability) return false;
		if(t.checktype != this.checktype)         return false;
		if(t.checktype_rev != this.checktype_rev) return false;

		// Time limits and usage counts clash only by whether each is set, not by value: 5 and 10
		// clash, but 0 and 10 do not.
		if(!timeLimitDupCheck(t)) return false;
		if(!usableNumDupCheck(t)) return false;

		return true;
	}
	boolean timeLimitDupCheck(TechData t) {
		if(t.timelimit == 0 && this.timelimit == 0) return true;
		if(t.timelimit != 0 && this.timelimit != 0) return true;
		return false;
	}
	boolean usableNumDupCheck(TechData t) {
		if(t.usablenum == 0 && this.usablenum == 0) return true;
		if(t.usablenum != 0 && this.usablenum != 0) return true;
		return false;
	}

	public ScriptModelData getScriptModelData() {

		// Without a techset, any cached model is dropped and null is returned; resource itself is
		// kept.
		if(this.techset == null) {
			techsmd = null;
		} else {

			// The path is chosen once and then cached. It is the change set when
			// ScriptModelData.changemodel is on, else the kr set when the language is kr, else
			// techset. Changing these fields later has no effect until flush.
			if(resource == null) {
				if(ScriptModelData.changemodel && changetechset != null) {
					resource = ResourceManager.getResource("/action/"+changetechset+".scm");
				} else if(GameSetting.getSetting().isLanguage("kr") && krtechset != null) {
					resource = ResourceManager.getResource("/action/"+krtechset+".scm");
				} else {
					resource = ResourceManager.getResource("/action/"+this.techset+".scm");
				}
			}

			// techsmd is refreshed from the cached resource on each call; if no resource was
			// found, the previous techsmd is returned.
			if(resource != null) {
				techsmd = (ScriptModelData)resource.getContent();
			}

		}
		return techsmd;
	}

	// 技情報をフラッシュする つかみなどの長い技は自動でリロードされるようにする
	public void flush() {
		// Clearing both forces the next getScriptModelData call to resolve the path and load the
		// content again.
		resource = null;
		techsmd = null;
	}

	public Texture getIcon(int comboidx) {

		int i;
		if(icon == null || icon.length == 0) {
			i = 0; // icon メンバを持たない場合は 0 を取り出す
		} else {
			// Icons cycle by combo index: with icon {3, 7} and comboidx 5, the index is 5 % 2 = 1,
			// which loads /icon/tech/7.agi.
			i = icon[comboidx % icon.length];
		}

		Texture t = Texture.fromResource(ResourceManager.getResource("/icon/tech/"+i+".agi"));
		if(t != null) {
			// A texture whose ID is 0 is registered with GLRegistry before it is wrapped in a
			// GCTexture; a missing texture returns null.
			if(t.getID() == 0) {
				GLRegistry.register(t);
			}
			t = new GCTexture(t);
		}
		return t;
	}

	public String getCtrName() {

		// An explicit ctr label wins; otherwise a numbered key is derived from requires, then
		// button, then states.
		if(RaldelinUtil.isNotEmpty(this.ctr)) {
			return this.ctr;
		}

		int i = 0;

		GameSetting set = GameSetting.getSetting();

		// Branch order matters: requires values 32768, 4096 and 4 are tested before button. For
		// button 1 and 2, requires 2048 is checked first, then the states values, then requires 8
		// and 1024. For example, requires 4096 with button 2 gives i = 14.
		if(this.requires == 32768) {
			if(this.states == 8) {
					i = 21;
			} else if(this.states == 272) {
					i = 23;
			} else if(this.states == 512) {
					i = 27;
			} else if(this.states == 1024) {
					i = 31;
			}else {
					i = 19;
			}
		} else
		if(this.requires == 4096) {
			if(this.button == 5) {
				i = 16;
			} else if(this.button == 2) {
				i = 14;
			} else if(this.button == 1) {
				i = 15;
			} else {
				i = 13;
			}
		} else
		if(this.requires == 4) {
			i = 17;
		} else
		if(this.button == 5) {
			if(this.states == 8) {
					i = 20;
			} else if(this.states == 272) {
					i = 22;
			} else if(this.states == 512) {
					i = 26;
			} else if(this.states == 1024) {
					i = 30;
			} else {
					i = 18;
			}
		} else
		if(this.button == 1) {
			if(this.requires == 2048) {
				i = 3;
			} else
			if(this.states == 8) {
					i = 9;
			} else if(this.states == 272) {
					i = 11;
			} else if(this.states == 512) {
					i = 24;
			} else if(this.states == 1024) {
					i = 28;
			} else
			if(this.requires == 8) {
				i = 5;
			} else
			if(this.requires == 1024) {
				i = 7;
			} else {
				i = 1;
			}
		} else
		if(this.button == 2) {
			if(this.requires == 2048) {
				i = 4;
			} else
			if(this.states == 8) {
					i = 10;
			} else if(this.states == 272) {
					i = 12;
			} else if(this.states == 512) {
					i = 25;
			} else if(this.states == 1024) {
					i = 29;
			} else
			if(this.requires == 8) {
				i = 6;
			} else
			if(this.requires == 1024) {
				i = 8;
			} else {
				i = 2;
			}
		}

		// When no branch matches (for example button 3 with requires 0), i stays 0 and the key is
		// $tech.ctr.0.
		return set.getLocalText("$tech.ctr."+i);
	}

	public TechData clone() {
		try {
			// Shallow copy, except that scp is duplicated so writes into the clone's array leave
			// the original intact; icon, group and the animations stay shared.
			TechData d = (TechData)super.clone();
			if(this.scp != null) {
				d.scp = this.scp.clone();
			}
			return d;
		} catch(CloneNotSupportedException ex) {
			throw new UnsupportedOperationException(ex);
		}
	}

	public int getSortScore() {
		// Packs the ordering keys from high to low: button's low 3 bits at bits 28-30, bit 24 when
		// a cursor is set, lowestbit of states at bits 16-19, and requires' low 16 bits. For
		// example, button 1, no cursor, states 8 and requires 0 give (1<<28) | (4<<16) =
		// 268697600.
		return
			( (button & 7)) << 28 |
			(cursor != -1 ? (1<<24) : 0) |
			(lowestbit(this.states)<<16) |
			( this.requires & 0xffff);
	}

	// > 0 => bit number + 1
	// == 0 => invalid
	private static int lowestbit(int i) {
		// Only bits 0-7 are examined, so states 272 yields 5 (bit 4) and states 512 yields 0.
		for(int bit = 0; bit < 8; ++bit) {
			if((i & (1<<bit)) != 0) {
				return bit + 1;
			}
		}
		return 0;
	}

	public int hashCode() {
		// Consistent with equals, because every input of the sort score (button, cursor, states,
		// requires) is also compared there.
		return this.getSortScore();
	}

	public boolean equals(Object o) {
		if(o == this) {
			return true;
		}

		if(o instanceof TechData) {
			TechData t = (TechData)o;

			// Identity here is name, techset, button, cursor, states, requires and damage; other
			// fields such as rates, icons or hp are ignored.
			return
				RaldelinUtil.equals(this.name,     t.name) &&
				RaldelinUtil.equals(this.techset,  t.techset) &&
				this.button == t.button &&
				this.cursor == t.cursor &&
				this.states == t.states &&
				this.requires == t.requires &&
				this.damage == t.damage;
		} else {
			return false;
		}

	}

	public void preload() {
		this.getScriptModelData();
		if(this.techsmd != null) {
			this.techsmd.preload();
		}
	}

	@Override public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(name);
		out.writeObject(techset);
		out.writeObject(changetechset);
		out.writeObject(krtechset);
		out.writeObject(scp);
		out.writeObject(group);
		out.writeObject(ctr);
		out.writeObject(key);

		// Packs the boolean flags into one byte. The last term encodes whether adjustbalanceflags
		// is nonzero, which readExternal tests with f(b, 7) to know whether that field's byte
		// follows.
		int w =
			(combotech ? 1 : 0) |
			(ignoreguard     ? 2 : 0) |
			(combolockbutton ? 4 : 0) |
			(checkability ? (1<<3) : 0) |
			(turndisabled ? (1<<4) : 0)|
			(teclistdisable ? (1<<5) : 0) |
			(movablecharge  ? (1<<6) : 0) |
			RaldelinUtil.f(adjustbalanceflags != 0, 7);

		out.writeByte(w);

		out.writeByte(button);
		// Byte fields keep only their low 8 bits; button, cursor, hp, mp and the other signed
		// reads round-trip only within -128..127.
		out.writeByte(cursor);

		out.writeInt(states);
		out.writeInt(requires);

		out.writeShort(damage);
		out.writeShort(groggydamage);
		// Rates are stored as truncated percents: 0.8 is written as 80 and read back as 80 * 0.01.
		out.writeByte((int)(strrate*100));
		out.writeByte((int)(tecrate*100));

		out.writeByte(hp);
		out.writeByte(mp);

		out.writeByte(chargetype);

		out.writeObject(chargescp);
		out.writeObject(chargeanime_stop);
		out.writeObject(chargeanime_walk);

		out.writeByte(usevoltage);
		out.writeByte(homing);

		out.writeByte(attr);

		out.writeObject(icon);

		out.writeByte(accsvanish);
		out.writeByte(sortprio);

		// Conditional fields must be written and read under the same conditions, or every later
		// field shifts.
		if(checkability) {
			out.writeByte(this.checktype);
			out.writeByte(this.checktype_rev);
		}

		out.writeByte(this.timelimit);
		out.writeByte(this.usablenum);

		if(adjustbalanceflags != 0) {
			out.writeByte(adjustbalanceflags);
		}

		// spdrate is last on both sides, so any added field must keep the same order in
		// readExternal.
		out.writeByte( (int)(this.spdrate*100.0f) );
	}

	private static String _intern(String s) {

		// Returns the pooled canonical copy, so equal strings read from many techs share one
		// instance; null passes through.
		if(s == null) return s;

		String _s = s.intern();

		return _s;
	}

	@Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		name = (String)in.readObject();
		techset = (String)in.readObject();
		changetechset = (String)in.readObject();
		krtechset = (String)in.readObject();
		scp = (String[])in.readObject();
		group = (TechData)in.readObject();
		ctr = (String)in.readObject();
		key = (String)in.readObject();

		// Masked to 0..255 so the top bit is read as a flag rather than as a sign.
		int b = in.readByte() & 0xff;
		combotech = (b & 1) != 0;
		ignoreguard     = (b & 2) != 0;
		combolockbutton = (b & 4) != 0;
		checkability = (b & (1<<3)) != 0;
		turndisabled = (b & (1<<4)) != 0;
		teclistdisable = (b & (1<<5)) != 0;
		movablecharge  = (b & (1<<6)) != 0;

		button = in.readByte();
		cursor = in.readByte();
		states = in.readInt();
		requires = in.readInt();

		damage = in.readShort();
		groggydamage = in.readShort();
		strrate = (in.readByte() & 0xff) * 0.01f;
		tecrate = (in.readByte() & 0xff) * 0.01f;

		hp = in.readByte();
		mp = in.readByte();

		chargetype = in.readByte();
		chargescp = (String)in.readObject();
		chargeanime_stop = (Animation)in.readObject();
		chargeanime_walk = (Animation)in.readObject();

		usevoltage = in.readByte();
		homing = in.readByte();

		attr = in.readByte();

		icon = (int[])in.readObject();

		// accsvanish, checktype, checktype_rev and adjustbalanceflags are read unsigned (0..255),
		// unlike the signed byte fields.
		accsvanish = in.readByte() & 0xff;
		sortprio   = in.readByte();

		// When checkability is off these bytes are absent, and the fields keep their defaults.
		if(checkability) {
			checktype     = in.readByte() & 0xff;
			checktype_rev = in.readByte() & 0xff;
		}

		this.timelimit = in.readByte();
		this.usablenum = in.readByte();

		// adjustbalanceflags is read only when the flag byte says it was written; otherwise the
		// field keeps its prior value.
		if(RaldelinUtil.f(b, 7)) {
			adjustbalanceflags = in.readByte() & 0xff;
		}

		this.techset    = _intern(this.techset);
		if(scp != null) {
			for(int k = 0; k < scp.length; k++) {
				scp[k] = _intern(scp[k]);
			}
		}
		this.ctr = _intern(this.ctr);

		// Read after the interning step, but it is still the final byte, matching its position in
		// writeExternal.
		this.spdrate = (in.readByte() & 0xff)*0.01f;
	}
}
