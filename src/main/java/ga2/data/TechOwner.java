/*
 * Abstract base for an owner of techs and abilities, together with motion, animation, face and
 * hand data. Ability queries scan by type. The tech array is grown and shrunk by copying into new
 * arrays, and lookups scan from the end, so the most recently added match wins. flush and preload
 * pass through to each non-null tech.
 */
package ga2.data;

import java.io.Externalizable;

import raldelin.gfx.Animation;

public abstract class TechOwner implements Externalizable, Cloneable {

	public String basemotion;
	public Animation[] anime;
	public FightingPose fightingpose;
	public int[] face;
	public int[] hand;

	public TechData[] tec;
	public AbilityData[] ability;

	public boolean hasAbility(int id) {
		if(this.ability != null) {
			for(int i = 0; i < this.ability.length; i++) {
				// Precondition: ability entries are non-null. sumAbility below adds val for every
				// match; for example two type-3 entries with val 2 and 5 give 7, and no array
				// gives 0.
				if(id == this.ability[i].type) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	public int sumAbility(int id) {
		int sum = 0;
		if(this.ability != null) {
			for(int j = 0; j < this.ability.length; j++) {
				if(id == this.ability[j].type) {
					sum += this.ability[j].val;
				}
			}
			return sum;
		} else {
			return sum;
		}
	}

	public Object clone() {
		try {
			TechOwner o = (TechOwner)super.clone();
			// The arrays are copied but their elements are shared, so adding or removing techs on
			// the clone leaves the original's array alone, while editing a shared TechData affects
			// both.
			if(this.tec != null) { o.tec = (TechData[])this.tec.clone(); }
			if(this.ability != null) { o.ability = (AbilityData[])this.ability.clone(); }
			if(this.anime != null) { o.anime = (Animation[])this.anime.clone(); }
			if(this.face != null) { o.face = (int[])this.face.clone(); }
			if(this.hand != null) { o.hand = (int[])this.hand.clone(); }
			return o;
		} catch(Exception e) {
			// Any failure yields null rather than an exception.
			return null;
		}
	}

	public void clearTech() {
		this.tec = null;
	}
	public void addTech(TechData d) {
		if(this.tec == null) {
			// Appending always allocates a new array one element longer, so references held to the
			// old array do not see the added tech.
			this.tec = new TechData[] { d };
		} else {
			TechData[] old = this.tec;
			this.tec = new TechData[old.length+1];
			System.arraycopy(old, 0, this.tec, 0, old.length);
			this.tec[old.length] = d;
		}
	}
	public void removeTech(int i) {
		// A negative index, such as -1 from techIndexOf, is ignored; otherwise tec must be
		// non-null and i in range. Removing index 1 of three copies element 0 and then element 2.
		if(i < 0) {
			return;
		}

		TechData[] old = this.tec;
		this.tec = new TechData[old.length - 1];

		System.arraycopy(old, 0, this.tec, 0, i);
		System.arraycopy(old, i+1, this.tec, i, old.length-i-1);
	}

	public TechData findTech(int stat, int req, int btn) {
		int i = techIndexOf(stat, req, btn);
		return i < 0 ? null : tec[i];
	}

	public int techIndexOf(int stat, int req, int btn) {
		int len = this.tec.length;
		// Scanning backwards returns the last-added tech with exactly these states, requires and
		// button; tec must be non-null.
		for(int i = len - 1; i >= 0; i--) {
			TechData t = this.tec[i];
			if(t != null && t.states == stat && t.requires == req && t.button == btn){
				return i;
			}
		}

		return -1;
	}

	public void generalTechGroup(TechData g) {
		for(int i = tec.length-1; i >= 0; --i) {
			TechData t = tec[i];
			// Only techs with no group yet and none of requires bits 13-15 set receive g.
			if(t != null && t.group == null && (t.requires & 0xe000) == 0) {
				t.group = g;
			}
		}
	}

	/** 技情報をフラッシュする つかみなどの長い技は自動でリロードされるようにする **/
	public void flush() {
		if(tec == null) return;

		for(int i = 0; i < tec.length; i++) {
			if(tec[i] != null) tec[i].flush();
		}
	}

	public void preload() {
		if(tec == null) return;
		for(int i = 0; i < tec.length; i++) {
			if(tec[i] != null) tec[i].preload();
		}
	}
}
