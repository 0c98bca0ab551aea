/*
 * Static helpers shared across the program, with no instance state. Object-to-byte conversion
 * (copying, storing, raw-deflate compressing) always goes through ExternalizerOutputStream and
 * ExternalizerInputStream. Plain zlib helpers handle byte arrays. Array helpers return new arrays
 * rather than resizing in place. The rest covers random selection, a bitmask-framed array format,
 * a two-buffer merge sort, wildcard file listing, display formatting, MD5 hashing with a 6-bit
 * text encoding, and argument and bit-flag helpers. The only shared mutable state is the private
 * Random used by the random-selection overloads that take no generator.
 */
package raldelin.util;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import raldelin.io.ExternalizerInputStream;
import raldelin.io.ExternalizerOutputStream;

public class RaldelinUtil {
		
	/**
	 * Prints the current call stack tagged with the message without throwing, by printing a
	 * freshly built Exception.
	 */
	static public void printStackTrace(Object message) {
		new Exception("Stack trace: " + message).printStackTrace();
	}
	
	/**
	 *  Class cloneを実現する為の静的メソッドです。
	 *  deepCopyを行うメソッドとしても活用できます。serialize/deserializeを利用します。
	 *  本メソッドのコピーの対象となるクラスでは、
	 *  ・serialize/deserializeが可能であること
	 *  が条件となります。
	 *  本メソッドでは、深いレベルでのコピーを行うため、処理速度が速いとは言えないので
	 *  特に大きなクラスを扱う場合には適さない可能性があることにご注意下さい。
	 * 
	 * @param o コピー対象となるオブジェクト
	 * @return  クローンされたオブジェクトのインスタンス
	 */
	public static Object byteClone(Object o) {
		if (o == null) return null;
		// Writes the object into an in-memory buffer and reads it straight back, so the copy only
		// reaches what the externalizer streams write; any failure at either end is rethrown as
		// InternalError carrying the cause's message.
		try {
			java.io.ByteArrayOutputStream bo=new java.io.ByteArrayOutputStream();
			ExternalizerOutputStream eos=new ExternalizerOutputStream(bo);
			eos.writeObject(o);
			eos.close();
			bo.close();
			byte bytedata[]=(byte[])bo.toByteArray();
			java.io.ByteArrayInputStream bi=new java.io.ByteArrayInputStream(bytedata);
			ExternalizerInputStream eis=new ExternalizerInputStream(bi);
			Object dest=eis.readObject();
			eis.close();
			bi.close();
			return dest;
		}catch(Exception e){
			e.printStackTrace();
			throw new InternalError(e.getMessage());
		}
	}
	/**
	 * Returns null both for null input and when writing fails, so callers cannot tell the two
	 * apart; fromByteArray is the reverse.
	 */
	public static byte[] toByteArray(Object o){
		if (o == null) return null;
		try {
			java.io.ByteArrayOutputStream bo=new java.io.ByteArrayOutputStream();
			ExternalizerOutputStream eos=new ExternalizerOutputStream(bo);
			eos.writeObject(o);
			eos.close();
			bo.close();
			return bo.toByteArray();
		}catch(Exception e){
			System.err.println("toByteArray failed... "+o+" : "+e);
		}
		return null;
	}
	public static Object fromByteArray(byte[] b){
		if (b == null) return null;
		try {
			java.io.ByteArrayInputStream bi=new java.io.ByteArrayInputStream(b);
			ExternalizerInputStream eis=new ExternalizerInputStream(bi);
			Object dest=eis.readObject();
			eis.close();
			bi.close();
			return dest;
		}catch(Exception e){
			System.err.println("fromByteArray failed... "+b+" : "+e);
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Deflate is built with nowrap=true, producing raw deflate data with no zlib header, so only
	 * uncompress (Inflater(true)) can read it back, not uncompressBytes.
	 */
	public static byte[] compress(Object o) {
		try {
			java.io.ByteArrayOutputStream bo=new java.io.ByteArrayOutputStream();
			java.util.zip.DeflaterOutputStream co=
			new java.util.zip.DeflaterOutputStream(bo,new java.util.zip.Deflater(java.util.zip.Deflater.BEST_COMPRESSION,true));
			java.io.BufferedOutputStream fo=new java.io.BufferedOutputStream(co);
			ExternalizerOutputStream eos=new ExternalizerOutputStream(fo);
			eos.writeObject(o);
			// Closing must come before toByteArray so the buffered and deflate layers push their
			// remaining bytes into bo; reading bo earlier would give truncated data.
			eos.close();
			return bo.toByteArray();
		}catch(java.io.IOException e){
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Same stream layout as compress, but BEST_SPEED trades size for speed; the output is still
	 * raw deflate readable by uncompress.
	 */
	public static byte[] fastcompress(Object o) {
		try {
			java.io.ByteArrayOutputStream bo=new java.io.ByteArrayOutputStream();
			java.util.zip.DeflaterOutputStream co=
			new java.util.zip.DeflaterOutputStream(bo,new java.util.zip.Deflater(java.util.zip.Deflater.BEST_SPEED,true));
			java.io.BufferedOutputStream fo=new java.io.BufferedOutputStream(co);
			ExternalizerOutputStream eos=new ExternalizerOutputStream(fo);
			eos.writeObject(o);
			eos.close();
			return bo.toByteArray();
		}catch(java.io.IOException e){
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Any read failure, including data not produced by compress or fastcompress, is printed and
	 * yields null.
	 */
	public static Object uncompress(byte[] b) {
		if (b == null) return null;
		try {
			java.io.ByteArrayInputStream bi=new java.io.ByteArrayInputStream(b);
			java.util.zip.InflaterInputStream ci=
			new java.util.zip.InflaterInputStream(bi,new java.util.zip.Inflater(true));
			java.io.BufferedInputStream fi=new java.io.BufferedInputStream(ci);
			ExternalizerInputStream eis=new ExternalizerInputStream(fi);
			Object d=eis.readObject();
			eis.close();
			return d;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	/**
	 *  byte配列を圧縮する。
	 */
	public static byte[] compressBytes(byte[] b) {
		// Uses a default Deflater, so the result carries a zlib header and checksum and pairs only
		// with uncompressBytes; finish() must precede the loop or finished() never becomes true.
		try {
			java.util.zip.Deflater d=new java.util.zip.Deflater();
			d.setInput(b);
			d.finish();
			java.io.ByteArrayOutputStream baos=new java.io.ByteArrayOutputStream();
			byte[] buf=new byte[2048];
			while(!d.finished()){
				int bytesCompressed = d.deflate(buf);
				baos.write(buf, 0, bytesCompressed);
			}
			d.end();
			baos.close();
			return baos.toByteArray();
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	/**
	 *  圧縮されたbyte配列を元に戻す。
	 */
	public static byte[] uncompressBytes(byte[] b) {
		try {
			java.util.zip.Inflater i=new java.util.zip.Inflater();
			i.setInput(b);
			java.io.ByteArrayOutputStream baos=new java.io.ByteArrayOutputStream();
			byte[] buf=new byte[2048];
			while(!i.finished()){
				int bytesUncompressed = i.inflate(buf);
				// Stops when no bytes come out and the inflater wants more input or a preset
				// dictionary, which happens on truncated data; without this check the loop would
				// spin forever, and whatever was inflated so far is returned.
				if (bytesUncompressed == 0 && (i.needsInput() || i.needsDictionary())) break;
				baos.write(buf, 0, bytesUncompressed);
			}
			i.end();
			return baos.toByteArray();
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Shared empty arrays for reflective lookup and calls of a no-argument clone.
	 */
	private final static Class noTypes[] = new Class[0];
	private final static Object noArgs[] = new Object[0];
	/**
	 *  java.lang.Object.cloneが使えるのならそれを、そうでなければbyteCloneを行う。
	 */
	public static Object deepClone(Object o) {
		if (o == null) return null;
		try {
			// getMethod finds public methods only, so the protected Object.clone is not seen;
			// classes without a public clone throw NoSuchMethodException here, which is swallowed,
			// and fall through to byteClone, as does a clone that throws.
			Method m = o.getClass().getMethod("clone", noTypes);
			if (m != null) return m.invoke(o,noArgs);
		} catch (Exception e) {}
		return byteClone(o);
	}
	public static boolean equals(Object a,Object b){
		// True when both are the same reference (including both null) or a.equals(b).
		if (!(a==b || (a != null && b != null && a.equals(b)))) {
			return false;
		}
		return true;
	}
	/**
	 * Element-wise comparison that treats two null arrays as equal and null slots as equal only to
	 * null slots.
	 */
	public static boolean equals(Object[] a,Object[] b){
		if (a == null) return ((b == null) ? true : false);
		if (b == null) return false;
		if (a.length != b.length) return false;
		for (int l=0;l<a.length;l++) {
			if (a[l]==null) {
				if (!(b[l]==null)) return false;
			} else {
				if (!a[l].equals(b[l])) return false;
			}
		}
		return true;
	}
	/**
	 *  ファイルに中身を書き込む。
	 *  ディレクトリが存在しなければ作る。
	 */
	public static void write(String fn,Object o) throws java.io.IOException{
		// Creates missing parent directories first so the FileOutputStream does not fail on a new
		// path; the stream is closed even if writing throws.
		File pdir=new File(fn).getParentFile();
		if (pdir!=null) pdir.mkdirs();
		ExternalizerOutputStream eos=new ExternalizerOutputStream(
			new java.io.FileOutputStream(fn)
		);
		try {
			eos.writeObject(o);
		} finally {
			eos.close();
		}
	}
	/* 
	 * ファイル名からオンリーネーム部分を抽出
	 */
	public static String getFileName(String path) {
		// getPath normalizes separators first; the extension is cut only when the last dot lies
		// after the last separator, e.g. "dir/name.txt" gives "name" but "a.b/c" gives "c".
		path = new File(path).getPath();
		int i = path.lastIndexOf(".");
		if (i > path.lastIndexOf(File.separator)) {
			return path.substring(path.lastIndexOf(File.separator)+1,i);
		}
		return path.substring(path.lastIndexOf(File.separator)+1);
	}
	// 空判定
	public static boolean isEmpty(String str)
	{
		if (str == null || str.length() == 0 ) {
			return true;
		} else {
			return false;
		}
	}
	public static boolean isEmpty(Object[] os) {
		if (os == null || os.length == 0) {
			return true;
		}
		return false;
	}
	public static boolean isEmpty(int[] os) {
		if (os == null || os.length == 0) {
			return true;
		}
		return false;
	}
	public static boolean isEmpty(List l)
	{
		if (l == null || l.size() == 0) {
			return true;
		}
		return false;
	}
	public static boolean isNotEmpty(String str)
	{
		if (str == null || str.length() <= 0) {
			return false;
		}
		return true;
	}
	public static boolean isNotEmpty(Object[] os) {
		if (os == null || os.length <= 0) {
			return false;
		}
		return true;
	}
	public static boolean isNotEmpty(int[] is) {
		if (is == null || is.length <= 0) {
			return false;
		}
		return true;
	}
	public static boolean isNotEmpty(List l)
	{
		if (l == null || l.size() <= 0) {
			return false;
		}
		return true;
	}
	public static boolean isEmail(String str) {
		int index = str.indexOf('@');
		if (index <= 0) return false;					// '@'が無い、あるいは最初の文字が'@'
		if (str.indexOf('@',index + 1) >= 0) return false;	// 複数の'@'が存在してはいけない
		int lastIndex = str.lastIndexOf('.');
		if (lastIndex <= index + 1) return false;			//最後の.が'@'のすぐ次の文字である。
		if (lastIndex >= str.length() - 1) return false;	//最後の.が最後の文字である。
		return true;
	}
	public static boolean isIDCUid(String str) {
		// True only for a non-email string that starts with the literal prefix.
		if (isEmail(str)) return false;
		int index=str.indexOf("idc-");
		if (index != 0) return false;
		return true;
	}
	/**
	 *  byte配列を分割
	 */
	public static byte[][] splitBytes(byte[] b, int size) {
		// size must be positive. Full chunks of size bytes are cut while more than size bytes
		// remain, then the remainder forms a last shorter chunk: 10 bytes with size 4 give 4, 4,
		// 2, and 8 bytes give 4, 4. An empty input gives no chunks.
		ArrayList a = new ArrayList();
		int curs = 0;
		while (b.length - curs > size) {
			byte[] _b = new byte[size];
			System.arraycopy(b, curs, _b, 0, size);
			a.add(_b);
			curs += size;
		}
		if (b.length - curs > 0) {
			byte[] _b = new byte[b.length - curs];
			System.arraycopy(b, curs, _b, 0, b.length - curs);
			a.add(_b);
		}
		return (byte[][])a.toArray(new byte[a.size()][]);
	}
	/**
	 *  byte配列を複数合体
	 */
	public static byte[] mergeBytes(byte[][] b) {
		// Inverse of splitBytes: sums the lengths first to size one array, then copies the chunks
		// back to back in order.
		int len = 0;
		for (int l = 0; l < b.length; l++) {
			len += b[l].length;
		}
		byte[] mb = new byte[len];
		int c = 0;
		for (int l = 0; l < b.length; l++) {
			System.arraycopy(b[l], 0, mb, c, b[l].length);
			c += b[l].length;
		}
		return mb;
	}
	/**
	 *  配列の内null個数を計測する。
	 */
	public static int countNull(Object[] array) {
		int count = 0;
		for (int l = 0; l < array.length; l++) {
			if (array[l] == null) count++;
		}
		return count;
	}
	/**
	 *  配列の内null以外要素個数を計測する。
	 */
	public static int countNotNull(Object[] array) {
		int count = 0;
		for (int l = 0; l < array.length; l++) {
			if (array[l] != null) count++;
		}
		return count;
	}
	/**
	 *  一次元intの配列からindex検索を行う。
	 */
	public static int indexOf(int[] array, int value) {
		if (array == null) return -1;
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) return i;
		}
		return -1;
	}
	/**
	 *  一次元の配列からindex検索を行う。
	 */
	public static int indexOf(Object[] array, Object value) {
		// value must not be null because its equals is called; null elements in the array are
		// fine.
		if (array == null) return -1;
		for (int i = 0; i < array.length; i++) {
			if(value.equals(array[i])) return i;
		}
		return -1;
	}
	/**
	 *  一次元intの配列から指定したindexの要素を削除する。
	 */
	public static int[] removeArray(int[] array, int index) {
		// An out-of-range index returns the same array instance, not a copy, so callers cannot
		// rely on getting a new array.
		if (array == null) return array;
		if (index < 0 || index >= array.length) return array;
		int[] old = array;
		array = new int[old.length-1];
		if (index > 0) System.arraycopy(old, 0, array, 0, index);
		if (index < old.length-1) System.arraycopy(old, index+1, array, index, old.length-index-1);
		return array;
	}
	/**
	 *  一次元intの配列末尾に要素を追加する。
	 */
	public static int[] addArray(int[] array, int id) {
		if (array == null) {
			array = new int[1];
		} else {
			int[] old = array;
			array = new int[old.length+1];
			System.arraycopy(old, 0, array, 0, old.length);
		}
		array[array.length-1] = id;
		return array;
	}
	/**
	 *  一次元intの配列に指定IDを追加する。
	 */
	public static int[] addArray(int[] array, int id, int index) {
		// With a null array the result has length index+1 with zeros before the new value;
		// otherwise index must be within 0..length, since the two copies split the old array at
		// index.
		if (array == null) {
			array = new int[index+1];
		} else {
			int[] old = array;
			array = new int[old.length+1];
			System.arraycopy(old, 0, array, 0, index);
			System.arraycopy(old, index, array, index+1, old.length-index);
		}
		array[index] = id;
		return array;
	}
	
	/**
	 *  一次元intの配列の末尾に別の配列を連結する。
	 */
	public static int[] addArray(int[] array, int[] addarray) {
		if (array == null) {
			array = addarray;
		} else if (addarray!=null){
			int[] old = array;
			array = new int[old.length+addarray.length];
			System.arraycopy(old, 0, array, 0, old.length);
			System.arraycopy(addarray, 0, array, old.length, addarray.length);
		}
		return array;
	}
	
	/**
	 *  一次元longの配列末尾に要素を追加する。
	 */
	public static long[] addArray(long[] array, long id) {
		if (array == null) {
			array = new long[1];
		} else {
			long[] old = array;
			array = new long[old.length+1];
			System.arraycopy(old, 0, array, 0, old.length);
		}
		array[array.length-1] = id;
		return array;
	}
	
	/**
	 *  一次元の配列末尾に要素を追加する。
	 */
	public static Object[] addArray(Object[] array, Object o) {
		if (array == null) {
			// A null array takes its component type from o's runtime class, so later additions of
			// other types can fail with ArrayStoreException.
			array = (Object[])Array.newInstance(o.getClass(),1);
		} else {
			Object[] old = array;
			array = (Object[])Array.newInstance(array.getClass().getComponentType(),old.length+1);
			System.arraycopy(old, 0, array, 0, old.length);
		}
		array[array.length-1] = o;
		return array;
	}
	/**
	 *  一次元の配列に要素を追加する。
	 */
	public static Object[] addArray(Object[] array, Object o, int index) {
		if (array == null) {
			array = (Object[])Array.newInstance(o.getClass(),index+1);
		} else {
			Object[] old = array;
			// An index past the end pads with nulls: old length 3 and index 5 give a new length 6,
			// copy 3 elements, leave slots 3 and 4 null and put o at 5.
			int len = (index > old.length) ? index : old.length;
			array = (Object[])Array.newInstance(array.getClass().getComponentType(),len+1);
			len = (index <= old.length) ? index : old.length;
			System.arraycopy(old, 0, array, 0, len);
			if (index < old.length) System.arraycopy(old, index, array, index+1, old.length-index);
		}
		array[index] = o;
		return array;
	}
	/**
	 *  配列をn要素分延長し、元の末尾の位置に要素を置く。
	 *  配列がnullの場合は長さnの配列を作り先頭に置く。
	 */
	public static Object[] addArrayOrderNum(Object[] array, Object o, int n) {
		// n must be at least 1. For example, length 2 with n 3 gives length 5, with o at 2 and
		// slots 3 and 4 left null for later filling.
		int idx;
		if (array == null) {
			idx = 0;
			array = (Object[])Array.newInstance(o.getClass(),n);
		} else {
			idx = array.length;
			Object[] old = array;
			array = (Object[])Array.newInstance(array.getClass().getComponentType(),old.length+n);
			System.arraycopy(old, 0, array, 0, old.length);
		}
		array[idx] = o;
		return array;
	}
	/**
	 *  配列の要素数を変化させるstatic method
	 *  同じ型に対して利用しないとエラーになる
	 */
	public static int[] extendArray(int[] array, int length) {
		// A length shorter than the old array makes arraycopy throw, so these methods only grow or
		// keep size; a null array yields a zero-filled array of the given length.
		int[] old = array;
		array = new int[length];
		if (old!=null) System.arraycopy(old, 0, array, 0, old.length);
		return array;
	}
	/**
	 *  配列の要素数を変化させるstatic method
	 *  同じ型に対して利用しないとエラーになる
	 */
	public static short[] extendArray(short[] array, int length) {
		short[] old = array;
		array = new short[length];
		if (old!=null) System.arraycopy(old, 0, array, 0, old.length);
		return array;
	}
	/**
	 *  配列の要素数を変化させるstatic method
	 *  同じ型に対して利用しないとエラーになる
	 */
	public static byte[] extendArray(byte[] array, int length) {
		byte[] old = array;
		array = new byte[length];
		if (old!=null) System.arraycopy(old, 0, array, 0, old.length);
		return array;
	}
	/**
	 *  一次元の配列から指定したindexの要素を削除する。
	 */
	public static Object[] removeArray(Object[] array, int index) {
		if (array == null) return array;
		if (index < 0 || index >= array.length) return array;
		Object[] old = array;
		array = (Object[])Array.newInstance(array.getClass().getComponentType(),old.length-1);
		if (index > 0) System.arraycopy(old, 0, array, 0, index);
		if (index < old.length-1) System.arraycopy(old, index+1, array, index, old.length-index-1);
		return array;
	}
	/**
	 *  一次元Objectの配列のclone
	 */
	public static Object[] cloneArray(Object array[]) {
		if (array == null) return null;
		Object[] old = array;
		array = (Object[])Array.newInstance(array.getClass().getComponentType(),old.length);
		// The clone method is looked up once, from the first non-null element, and reused for the
		// others when they are instances of its declaring class.
		Method m = null;
		try {
			for (int i=0;i<old.length;i++) {
				Object o=old[i];
				if (o!=null) {
					m = old[i].getClass().getMethod("clone", noTypes);
					break;
				}
			}
		} catch (Exception e) {}
		for (int i=0;i<old.length;i++) {
			Object o=old[i];
			if (o!=null) {
				o=null;
				if (m != null) {
					try {
						// Elements outside the declaring class of the cached method get their own
						// public clone; a failing clone is reported and leaves null in that slot.
						Method em = m.getDeclaringClass().isInstance(old[i]) ? m : old[i].getClass().getMethod("clone", noTypes);
						o = em.invoke(old[i],noArgs);
					} catch (Exception e){
						printStackTrace("cloneArray:"+e.getMessage());
					}
				} else {
					// Without a public clone on the first non-null element, every element is
					// copied by serialization round trip instead.
					o = byteClone(old[i]);
					System.out.println("cloneArray \u3053\u3053\u306b\u6765\u308b\u3088\u3046\u3067\u3042\u308c\u3070\u30b3\u30d4\u30fc\u30af\u30e9\u30b9\u306eclone\u3092\u7528\u610f\u3057\u3088\u3046 object:"+old[i]);
				}
				array[i]=o;
			}
		}
		return array;
	}

	public static int[] getRandomArray(int length) {
		return getRandomArray(length, length, random);
	}
	public static int[] getRandomArray(int length, Random rnd) {
		return getRandomArray(length, length, rnd);
	}
	public static int[] getRandomArray(int length, int some, Random rnd) {
		int[] ia = new int[length];
		for (int l = 0; l < length; l++) {
			ia[l] = l;
		}
		return makeRandomArray(ia, some, rnd);
	}
	/**
	 * Picks num values without replacement and mutates arry: each chosen slot is removed by
	 * shifting the tail left, so the next pick draws from one fewer element. For example, with
	 * {0,1,2,3} and nextInt 1565, 1565/313=5 and 5%4=1 picks 1, leaving {0,2,3,3} with three live
	 * slots.
	 */
	private static int[] makeRandomArray(int[] arry, int num, Random rnd) {
		if (num > arry.length) {
			num = arry.length;
		}
		int[] c = new int[num];
		for (int l = 0; l < num; l++) {
			int idx = Math.abs(rnd.nextInt()) / 313 % (arry.length - l);
			c[l] = arry[idx];
			System.arraycopy(arry, idx + 1, arry, idx, arry.length - idx - 1);
		}
		return c;
	}
	private static Random random = new Random();
	/*
	 *  与えられたint配列の中からnum個をランダムに選ぶ。
	 *  配列が空の場合は0からnum-1までをランダムに並べた配列を返す。
	 */
	public static int[] randomChoose(int[] _i, int num) {
		return randomChoose(_i, num, random);
	}
	/**
	 * Non-empty input is cloned first because makeRandomArray shifts elements in place. A num
	 * above the array length is clamped; num 0 gives an empty array, and empty or null input gives
	 * a shuffled 0..num-1.
	 */
	public static int[] randomChoose(int[] _i, int num, Random rnd) {
		int[] c = null;
		if (isNotEmpty(_i) && num > 0) {
			int[] i = (int[])_i.clone();
			c = makeRandomArray(i, num, rnd);
		} else if(num == 0) {
			c = new int[0];
		} else {
			c = getRandomArray(num);
		}
		return c;
	}
	
	/**
	 * 8要素ごとにnullでない要素のビットマスクを書き、続けてその要素を書き出す。
	 */
	public static void writeArray(java.io.Externalizable a[],ObjectOutput out)
	throws java.io.IOException {
		// A null array is written as length 0, so readArray returns an empty array rather than
		// null.
		if(a == null){
			raldelin.io.StreamTool.writePackedInt(0,out);
			return; 
		};
		raldelin.io.StreamTool.writePackedInt(a.length, out);
		// The length is rounded up to a multiple of 8 so each group of eight slots gets one mask
		// byte: length 10 gives two mask bytes, with the second covering slots 8 and 9 only.
		int a8 = (a.length + 7)/8*8;
        for (int l = 0; l < a8; l += 8) {
            int mask = 0;
            for(int j=0; j<8; j++){
            	if(l+j < a.length && a[l+j] != null) mask |= (1<<j);
            }
            out.writeByte(mask);
            for(int j = 0; j < 8; j++) {
            	if(l+j < a.length && a[l+j] != null) a[l+j].writeExternal(out);                
            }
        }
	};
    /**
     * Mirror of writeArray: c must be the element class with an accessible no-argument
     * constructor, since each set mask bit creates an instance and lets it read its own fields;
     * any failure is rewrapped as IOException.
     */
    public static Object[] readArray(Class c,ObjectInput in)
    throws IOException,ClassNotFoundException {
    	try {
			int num = raldelin.io.StreamTool.readPackedInt(in);
            java.io.Externalizable[] a = (java.io.Externalizable[])java.lang.reflect.Array.newInstance(c,num);
            int a8 = (a.length + 7)/8*8;
            for (int l = 0; l < a8;) {
                int mask = in.readByte()&0xff;
                // Mask bits beyond the array length are never set by writeArray, so l may run past
                // num without indexing the array.
                for(int j=0; j < 8; j++, l++) {
                	if((mask & (1<<j)) != 0) {
                		a[l] = (java.io.Externalizable)c.newInstance();
                		a[l].readExternal(in);
                	}
                }
           }
           return a;            	
    	}catch(Exception e){
    		e.printStackTrace();
    		throw new IOException(""+e);
    	}
    }
   /**
     * Collectionsのソートと同じマージソートを配列に対して行う。
     * srcにはdstと同じ内容の配列を渡す。
     */
    public static final void sort(Comparable[] src,Comparable[] dst,int l, int h) {
    	// Sorts the half-open range [l,h) into dst, swapping the roles of src and dst at each
    	// level so each merge reads halves already sorted in the other buffer. Ranges under 7 use
    	// insertion sort, and if the two halves are already in order they are copied across
    	// without merging. The sort is stable because ties take the left element.
    	int len = h - l;
		if (len < 7) {
			for (int i=l; i<h; i++)
			    for (int j=i; j>l && dst[j-1].compareTo(dst[j])>0; j--)
					swap(dst, j, j-1);
			return;
		}
		int mid = (l + h)/2;
		sort(dst, src, l, mid);
		sort(dst, src,  mid, h);
		if (src[mid-1].compareTo(src[mid]) <= 0) {
		   for (int i = l+len-1; i >= l; i--) dst[i] = src[i];
		   return;
		}
		for(int i = l, p = l, q = mid; i<h; i++) {
		    if (q>=h || p<mid && src[p].compareTo(src[q])<=0) dst[i] = src[p++];
		    else dst[i] = src[q++];
		}
    }
    private static void swap(Object[] x, int a, int b) {
		Object t = x[a];
		x[a] = x[b];
		x[b] = t;
    }
	public static final File[] getFiles(File dir, String path) {
		// Only the last path segment may hold a wildcard; a path without '*' yields that single
		// file whether or not it exists.
		if (path.indexOf('*') < 0) return new File[] {new File(dir, path)};
		int sp = path.lastIndexOf('/');
		if (sp >= 0) {
			dir = new File(dir, path.substring(0, sp));
			path = path.substring(sp+1);
		}
		File[] all = dir.listFiles();
		System.out.println(dir+" "+path+", all:"+all);
		if (all == null) return new File[0];
		if (path.equals("*")) return all;
		String wext = null;
		int widx = path.indexOf('*');
		int pidx = path.indexOf('.');
		// A dot after the star supplies a required suffix: "log*.txt" matches names starting with
		// "log" and ending with ".txt". Text between the star and the dot is ignored, and with no
		// dot, or a dot before the star, only the prefix is checked.
		if (widx < pidx) wext = path.substring(pidx);
		String wname = path.substring(0, widx);
		FastList a = new FastList();
		for (int l = 0; l < all.length; l++) {
			File f = all[l];
			String n = f.getName();
			if (n.startsWith(wname)
			&& (wext == null || n.endsWith(wext)))
				a.add(f);
		}
		return (File[])a.toArray(new File[a.size()]);
	}
	public static int getNameHash(String s) {
		return s.hashCode();
	}
	public static String getScoreString(long sc) {
		boolean minus = sc < 0;
		// Non-negative values under 999 skip formatting. Otherwise digits are prepended one at a
		// time and a comma is inserted after every third digit if more follow: 1234 becomes
		// "1,234" and 1234567 becomes "1,234,567".
		if (!minus && sc < 999) return Long.toString(sc);
		sc = minus ? -sc : sc;
		StringBuffer buf = new StringBuffer(10);
		int c=0;
		for (;;) {
			buf.insert(0,(int)(sc % 10));
			sc/=10;
			if (sc == 0) break;
			if ((c = (c + 1) % 3) == 0) buf.insert(0,',');
		}
		if (minus) buf.insert(0,'-');
		return buf.toString();
	}
	//ミリ秒のプレイ時間を時間:分'秒"ミリ秒に変換して返す。
	public static String getTimeString(long playtime) {
		// Hours are not wrapped, and minutes and seconds are padded to two digits with
		// milliseconds to three: 3723456 ms gives 1:02'03"456.
		int sec = (int)(playtime/1000);
		String _time=(int)((double)sec/3600)+"";
		int n = ((int)((double)sec / 60)) %60;
		_time += ":"+ (n < 10 ? "0"+n : n);
		n = sec % 60;
		_time += "'"+(n < 10 ? "0"+n : n);
		n = (int)(playtime %1000);
		_time += "\"" + (n < 10 ? "00"+n :(n < 100 ? "0"+n : n));
		return _time;
	}
	/**
	 * Hashes the UTF-8 bytes and encodes them with getBinHex's 6-bit scheme, not hex; use
	 * getHexMD5 for the usual 32 lowercase hex digits.
	 */
	public static String getMD5(String s) throws Exception {
		MessageDigest md=MessageDigest.getInstance("MD5");
		md.update(s.getBytes("utf8"));
		byte[] b=md.digest();
		return getBinHex(b);
	}
	static char[] md5hex={
			'0','1','2','3','4','5','6','7',
			'8','9','a','b','c','d','e','f'
	};
	public static String getHexMD5(String s) throws Exception {
		MessageDigest md=MessageDigest.getInstance("MD5");
		md.update(s.getBytes("utf8"));
		byte[] b=md.digest();
		StringBuffer sb=new StringBuffer(b.length*2);
		for (int l=0;l<b.length;l++) {
			sb.append(md5hex[(b[l] >>> 4) & 0xf]);
			sb.append(md5hex[b[l] & 0xf]);
		}
		return sb.toString();
	}
	public static void main(String args[])throws Exception {
		// Splits a host:port string at the first colon and prints the InetSocketAddress built from
		// it.
		String serverid="203.0.113.10:50033";
		int pp = serverid.indexOf(':');
		String servername = serverid.substring(0,pp);
		int port = Integer.parseInt(serverid.substring(pp+1));
		java.net.InetSocketAddress address=new java.net.InetSocketAddress(servername,port);
		System.out.println(""+address);
	}
	static String rndstr() {
		// Length is 4 to 13 characters, each '0' plus a value from 0 to 63.
		int len=(int)(Math.random()*10)+4;
		StringBuffer sb=new StringBuffer(len);
		for(int l=0;l<len;l++) sb.append((char)('0'+(int)(Math.random()*64)));
		return sb.toString();
	}
	/**
	 *  8bitを6bit記号法へ
	 */
	public static String getBinHex(byte[] b) {
		// Reads bits from the least significant end of each byte, 6 at a time, with curs as the
		// bit offset inside b[idx]. From offset 3 onward a group spans two bytes, low part from
		// the current byte and high part from the next. A 16-byte digest gives 22 characters, each
		// '0' plus a 6-bit value.
		StringBuffer sb=new StringBuffer(b.length*8/6);
		int idx=0;
		int curs=0;
		for(;;) {
			if (curs >= 3) {
				int i=(b[idx] & 0xff) >>> curs;
				if (idx >= b.length-1) {
					sb.append((char)('0'+i));
					break;
				}
				int rs=8-curs;
				curs=(curs + 6) & 7;
				i |= (b[++idx] & ((1<<curs)-1)) << rs;
				sb.append((char)('0'+i));
			} else {
				int i=(b[idx] & ((1<<(curs+6))-1)) >>> curs;
				curs+=6;
				sb.append((char)('0'+i));
			}
		}
		return sb.toString();
	}
	/**
	 *  6bit記号法を8bitへ
	 */
	public static byte[] fromBinHex(String s) {
		// Reverses getBinHex, ORing each 6-bit value in at bit offset curs and spilling the high
		// bits into the next byte; the output length rounds down, so 22 characters give 16 bytes.
		byte[] b=new byte[(s.length()*6)/8];
		int curs=0;
		int bidx=0;
		for(int idx=0;idx<s.length();idx++) {
			int i0=(int)s.charAt(idx) - '0';
			if (curs >= 3) {
				b[bidx] |= (byte)(i0 << curs);
				int ls=8-curs;
				curs=(curs + 6) & 7;
				if (bidx<b.length-1) {
					b[++bidx]= (byte)(i0 >>> ls);
				}
			} else {
				b[bidx] |= (byte)(i0 << curs);
				curs+=6;
			}
		}
		return b;
	}
	public static String getSalt(String crypticpassword){
		// The salt is the first two characters of a value produced by crypt, so crypt(password,
		// getSalt(stored)) reproduces stored for the same password.
		return crypticpassword.substring(0, 2);
	}
	public static String crypt(String password,String salt){
		// Returns the salt followed by the lowercase hex MD5 of salt+password, where the string is
		// converted with the platform default charset.
		return salt+digest(setSalt(salt,password));
	}
	private static String setSalt(String salt, String password){
		return salt+password;
	}
	private static String digest(String mes){
		return digest(mes.getBytes());
	}
	private static String digest(byte[] data){
		MessageDigest md = null;
		try{
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {}
		md.update(data);
		byte[] digest = md.digest();
		StringBuffer digest_str = new StringBuffer();
		for (int i = 0; i < digest.length; i++){
			String hex = Integer.toHexString(new Byte(digest[i]).intValue() & 0xff);
			// Single-digit hex values get a leading zero so every byte contributes exactly two
			// characters.
			if(hex.length()==1){
				digest_str.append("0"+hex);
			}else{
				digest_str.append(hex);
			}
		}
		return digest_str.toString();
	}
	/**
	 *  引数argの数を数える（配列化されているときは配列の要素数）
	 */
	public static int argc(Object args) {
		// An argument slot is either one value or an array; Object[] and int[] report their length
		// and anything else counts as one.
		if (args instanceof Object[]) return ((Object[])args).length;
		if (args instanceof int[]) return ((int[])args).length;
		return 1;
	}
	/**
	 *  引数argスロットからobjectを求める。
	 */
	public static Object argv(Object args,int i) {
		if (i < 0) throw new ArgumentException("negative argi : "+i);
		if (args instanceof Object[]) {
			if (((Object[])args).length <= i) throw new ArgumentException("few args < "+i);
			return ((Object[])args)[i];
		} else {
			// A non-Object[] slot holds a single value, so only index 0 returns it.
			if (i==0) return args;
			throw new ArgumentException("few args < "+i);
		}
	}
	/**
	 *  引数argスロットからintを求める。
	 */
	public static int argi(Object args,int i) {
		if (i < 0) throw new ArgumentException("negative argi : "+i);
		if (args instanceof int[]) {
			if (((int[])args).length <= i) throw new ArgumentException("few args < "+i);
			return ((int[])args)[i];
		} else if (args instanceof Object[]) {
			if (((Object[])args).length <= i) throw new ArgumentException("few args < "+i);
			Object n=argv(args,i);
			if (n instanceof Number) return ((Number)n).intValue();
			throw new ArgumentException("not a number : "+n);
		} else if (args instanceof Number) {
			if (i == 0) return ((Number)args).intValue();
			throw new ArgumentException("few args < "+i);
		} else throw new ArgumentException("not a number : "+args);
	}
	/**
	 * Builds a mask with each listed bit set when flag is true: f(true,0,3) is 9 and f(false,…) is
	 * 0.
	 */
	public static int f(boolean flag, int ...bit) {
		if (!flag) return 0;
		int f=0;
		for(int i = 0; i<bit.length; i++) f |= (1<<bit[i]);
		return f;
	}
	public static int f(int bit, boolean flag) {
		return flag ? 1 << bit : 0;
	}
	public static boolean f(int flag, int ...bit) {
		// True if any of the listed bits is set in flag.
		if ((flag & f(true,bit)) != 0) return true;
		return false;
	}
	public static boolean f(int flag, int bit) {
		if ((flag & (1<<bit)) != 0) return true;
		return false;
	}
	public static int nmask(int flag, int ...bit) {
		// Clears the listed bits: nmask(15,0,2) is 10.
		int f = f(true,bit);
		return flag & ~f;
	}
}
