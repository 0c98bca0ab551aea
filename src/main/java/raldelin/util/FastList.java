package raldelin.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.lang.reflect.Array;

import raldelin.io.Externalizer;
import raldelin.io.StreamTool;

/**
 * IteratorもEnumeratorも使わない専用配列リスト
 */
public class FastList implements Externalizable, Cloneable {
  public static final long serialVersionUID = 1;
  /**
   * Public and mutable. Every list grows by at least this many slots.
   */
  public static int CAPGAIN = 10;

  private int size;
  private Object[] data;
  private int clearidx;

  public FastList() {
    this(10);
  }

  public FastList(int cap) {
    data = new Object[cap];
  }

  public int size() {
    return size;
  }

  public boolean isEmpty() {
    if (size == 0) {
      return true;
    }
    return false;
  }

  public void ensureCapacity(int cap) {
    if (cap > data.length) {
      Object old = data;
      // Because growth is at least CAPGAIN, a list with capacity 0, such as a clone of an empty
      // list, still grows.
      data = new Object[Math.max(cap, data.length + CAPGAIN)];
      System.arraycopy(old, 0, data, 0, size);
    }
  }

  public boolean contains(Object o) {
    if (indexOf(o) >= 0) {
      return true;
    }
    return false;
  }

  public int indexOf(Object o) {
    if (o == null) {
      for (int l = 0; l < size; l++) {
        if (data[l] == null) {
          return l;
        }
      }
      return -1;
    }
    for (int l = 0; l < size; l++) {
      if (o.equals(data[l])) {
        return l;
      }
    }
    return -1;
  }

  public int lastIndexOf(Object o) {
    if (o == null) {
      for (int l = size - 1; l >= 0; l--) {
        if (data[l] == null) {
          return l;
        }
      }
      return -1;
    }
    for (int l = size - 1; l >= 0; l--) {
      if (o.equals(data[l])) {
        return l;
      }
    }
    return -1;
  }

  public Object clone() {
    // Shallow copy, with capacity equal to size.
    FastList a = new FastList(size);
    System.arraycopy(data, 0, a.data, 0, size);
    return a;
  }

  /**
   * 配列としてコピー
   */
  public Object[] toArray() {
    Object[] a = new Object[size];
    System.arraycopy(data, 0, a, 0, size);
    return a;
  }

  /**
   * 指定された配列aとして取得
   */
  public Object[] toArray(Object[] a) {
    if (a.length < size) {
      a = (Object[])Array.newInstance(a.getClass().getComponentType(), size);
    }
    System.arraycopy(data, 0, a, 0, size);

    if (a.length > size) {
      // When the given array is longer, a null marks the end, as in Collection.toArray.
      a[size] = null;
    }
    return a;
  }

  /**
   * index取得
   */
  public Object get(int i) {
    // i is checked against the array length, not against size.
    return data[i];
  }

  /**
   * index による要素の置き換え
   */
  public Object set(int i, Object o) {
    Object old = data[i];
    data[i] = o;
    return old;
  }

  /**
   * 要素追加
   */
  public boolean add(Object o) {
    ensureCapacity(size + 1 /* increment */);
    data[size++] = o;
    return true;
  }

  /**
   * index 指定の位置に要素を挿入
   */
  public void add(int i, Object o) {
    ensureCapacity(size + 1 /* increment */);
    // o is appended first, then the tail shifts right and slot i is overwritten: [a,b,c] with
    // add(1,x) becomes [a,b,c,x], then [a,b,b,c], then [a,x,b,c].
    data[size++] = o;

    System.arraycopy(data, i, data, i + 1, size - i - 1);
    data[i] = o;
  }

  /**
   * index 指定の要素を破棄
   */
  public Object remove(int i) {
    Object old = data[i];
    int moved = size - i - 1;
    if (moved > 0) {
      System.arraycopy(data, i + 1, data, i, moved);
    }
    data[--size] = null;
    return old;
  }

  /**
   * list としての連結
   */
  public boolean addAll(FastList a) {
    ensureCapacity(size + a.size);
    System.arraycopy(a.data, 0, data, size, a.size);
    size += a.size;
    if (a.size > 0) {
      return true;
    }
    return false;
  }

  /**
   * 配列サイズを変更せずにすべての項目を破棄する
   */
  public void clear() {
    // References are kept; this records the high-water mark for cleanup().
    clearidx = Math.max(clearidx, size);
    size = 0;
  }

  /**
   * clear() 後も配列に残っている参照をnullクリアする
   */
  public void cleanup() {
    // Slots up to the high-water mark are nulled whatever size is now, so entries added after
    // clear() are nulled too.
    int s = Math.min(data.length, clearidx);
    for (int l = 0; l < s; l++) {
      data[l] = null;
    }
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    // out must also be an OutputStream, such as ObjectOutputStream, or this cast throws.
    StreamTool.writePackedInt(size, (OutputStream)out);
    Externalizer ext = Externalizer.getDefault();
    for (int l = 0; l < size; l++) {
      ext.writeObject(data[l], out);
    }
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    int n = StreamTool.readPackedInt((InputStream)in);
    // Only the first n slots are overwritten. Older references past n stay in the array, outside
    // size.
    ensureCapacity(n);
    size = n;

    Externalizer ext = Externalizer.getDefault();
    for (int l = 0; l < size; l++) {
      data[l] = ext.readObject(in);
    }
  }
}
