package raldelin.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.io.Externalizer;
import raldelin.io.StreamTool;

/**
 * Map from int keys to objects. Not synchronized; callers lock outside.
 * Walk it with <code>for(Inttable.Iterator i=t.iterator();i.next();)</code>.
 */
public class Inttable implements Externalizable, Cloneable {
	static final class Entry {
		final int key;
		Object value;
		Entry next;
		Entry(int key, Object value, Entry next) {
			this.key = key;
			this.value = value;
			this.next = next;
		}
	}

	private Entry[] table;
	private int count;

	public Inttable() {
		table = new Entry[16];
	}

	private static int index(int key, int len) {
		int h = key ^ (key >>> 16);
		return h & (len - 1);
	}

	public Object get(int key) {
		for (Entry e = table[index(key, table.length)]; e != null; e = e.next) {
			if (e.key == key) return e.value;
		}
		return null;
	}
	public boolean containsKey(int key) {
		for (Entry e = table[index(key, table.length)]; e != null; e = e.next) {
			if (e.key == key) return true;
		}
		return false;
	}
	public Object put(int key, Object value) {
		int i = index(key, table.length);
		for (Entry e = table[i]; e != null; e = e.next) {
			if (e.key == key) {
				Object old = e.value;
				e.value = value;
				return old;
			}
		}
		if (count >= table.length * 3 / 4) {
			rehash();
			i = index(key, table.length);
		}
		table[i] = new Entry(key, value, table[i]);
		count++;
		return null;
	}
	public Object remove(int key) {
		int i = index(key, table.length);
		Entry prev = null;
		for (Entry e = table[i]; e != null; prev = e, e = e.next) {
			if (e.key == key) {
				if (prev == null) table[i] = e.next; else prev.next = e.next;
				count--;
				return e.value;
			}
		}
		return null;
	}
	private void rehash() {
		Entry[] old = table;
		Entry[] t = new Entry[old.length * 2];
		for (int l = 0; l < old.length; l++) {
			for (Entry e = old[l]; e != null; ) {
				Entry n = e.next;
				int i = index(e.key, t.length);
				e.next = t[i];
				t[i] = e;
				e = n;
			}
		}
		table = t;
	}
	public int size() { return count; }
	public boolean isEmpty() { return count == 0; }
	public void clear() {
		for (int l = 0; l < table.length; l++) table[l] = null;
		count = 0;
	}
	/** Fills dst with up to dst.length keys and returns how many were written. */
	public int keys(int[] dst) {
		int n = 0;
		for (Iterator i = iterator(); n < dst.length && i.next(); ) dst[n++] = i.key();
		return n;
	}
	/** Fills dst with up to dst.length values and returns how many were written. */
	public int values(Object[] dst) {
		int n = 0;
		for (Iterator i = iterator(); n < dst.length && i.next(); ) dst[n++] = i.value();
		return n;
	}
	public void putAll(Inttable t) {
		for (Iterator i = t.iterator(); i.next(); ) put(i.key(), i.value());
	}

	/** Shallow copy of the same class. */
	public Object clone() {
		Inttable t;
		try {
			t = (Inttable)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
		t.table = new Entry[table.length];
		t.count = 0;
		for (Iterator i = iterator(); i.next(); ) t.put(i.key(), i.value());
		return t;
	}
	/** Copy whose values are cloned through RaldelinUtil.deepClone. */
	public Inttable deepClone() {
		Inttable t = (Inttable)clone();
		for (Iterator i = t.iterator(); i.next(); ) i.cur.value = RaldelinUtil.deepClone(i.value());
		return t;
	}

	public Iterator iterator() {
		return new Iterator();
	}
	public class Iterator {
		private int bucket = -1;
		Entry cur;
		private Entry nextentry;
		Iterator() {
			advance();
		}
		private void advance() {
			Entry e = null;
			if (cur != null) e = cur.next;
			while (e == null && ++bucket < table.length) e = table[bucket];
			nextentry = e;
		}
		/** Moves to the next entry; false when there is none. */
		public boolean next() {
			if (nextentry == null) {
				cur = null;
				return false;
			}
			cur = nextentry;
			advance();
			return true;
		}
		public int key() { return cur.key; }
		public Object value() { return cur.value; }
	}

	public String toString() {
		StringBuffer b = new StringBuffer("{");
		for (Iterator i = iterator(); i.next(); ) {
			if (b.length() > 1) b.append(", ");
			b.append(i.key()).append('=').append(i.value());
		}
		return b.append('}').toString();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		writeExternal(out, Externalizer.getDefault());
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		readExternal(in, Externalizer.getDefault());
	}
	public void writeExternal(ObjectOutput out, Externalizer ext) throws IOException {
		StreamTool.writePackedInt(count, out);
		for (Iterator i = iterator(); i.next(); ) {
			StreamTool.writeSignedPackedInt(i.key(), out);
			ext.writeObject(i.value(), out);
		}
	}
	public void readExternal(ObjectInput in, Externalizer ext) throws IOException, ClassNotFoundException {
		clear();
		int n = StreamTool.readPackedInt(in);
		for (int l = 0; l < n; l++) {
			int key = StreamTool.readSignedPackedInt(in);
			put(key, ext.readObject(in));
		}
	}
}
