package raldelin.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * プロパティ読み込み用
 */
public class PropertyReader {
	
	/** 識別 ID */
	String         id = "";
	/** マップ */
	HashMap        map = new HashMap(100);
	/** キー保存 */
	ArrayList	   keys = new ArrayList(100);
	/** サブマップ */
	ArrayList      subpr = new ArrayList();
	
	PropertyReader() {
	}
	
	/** 
	 * コンストラクタ 
	 * @param fileName = ファイル名
	 */
	public PropertyReader(String fileName) throws IOException {
		// Uses the platform default charset; use the InputStream and encoding constructor to pick
		// one.
		this(new InputStreamReader(new FileInputStream(fileName)));
	}
	
	
	/** 
	 * コンストラクタ 
	 * @param in = 入力ストリーム
	 */
	public PropertyReader(InputStream in) throws IOException {
		this(new InputStreamReader(in));
	}
	
	
	/** 
	 * コンストラクタ 
	 * @param in = 入力ストリーム
	 * @param encode = 文字コード
	 */
	public PropertyReader(InputStream in,String encode) throws IOException {
		this(new InputStreamReader(in,encode));
	}
	
	/** 
	 * コンストラクタ 
	 * @param reader = Readerオブジェクト
	 */
	public PropertyReader(Reader reader) throws IOException {
		// Reads line by line; each line may switch the map that later key=value lines are stored
		// in.
		BufferedReader br = new BufferedReader(reader);
		int lineno = -1;
		String line;
		line = br.readLine();
		HashMap currentmap = map;
		while (line != null) {
			currentmap = parseLine(line,currentmap);
			line = br.readLine();
		}
		br.close();
	}
	
	/**
	 * Blank lines and lines starting with // or # are skipped. Returns the map that the following
	 * lines write into.
	 */
	HashMap parseLine(String line,HashMap current) {
		if ((line.length()!=0) &&
				!line.startsWith("//") &&
				!line.startsWith("#")) {
				if (line.startsWith("::")) {
					line = line.substring(2);
					line = line.trim();
					// line をIDにする
					PropertyReader npr = new PropertyReader();
					npr.id = line;
					subpr.add(npr);
					return npr.map;
				} else {
					// キーは"="の前にあるとする。
					int pos = line.indexOf('=');
					if (pos>=0) {
						// Only the first '=' splits, so a value may itself contain '='. Key and
						// value are both trimmed, and a line with no '=' is ignored.
						String key = line.substring(0,pos).trim();
						String val = line.substring(pos+1).trim();
						// "\n"の処理
						int idx;
						// Turns each backslash-n pair into a real newline, so a\nb becomes two
						// lines. A replacement never forms a new pair, so the loop ends.
						while ((idx = val.indexOf("\\n")) >= 0) {
							val = val.substring(0,idx) + "\n" + val.substring(idx+2);
						}
						
						// A repeated key overwrites the earlier value, but keys gets one entry per
						// occurrence.
						current.put(key, val); // 現在のマップにセットする
						keys.add(key); // キーセット
					}
				}
			}
		return current;
	}
	/** 
	 * ID 取得
	 * @return ID
	 */
	public String getID() {
		return id;
	}
	/** 
	 * サブプロパティ 取得
	 * @return サブプロパティのリスト
	 */
	public ArrayList getSubPropertyReader() {
		return subpr;
	}
	/**
	 * 要素の取得。
	 * 
	 * @param key キー。
	 * @return 要素。
	 */
	public String get(String key) {
		return (String) map.get(key);
	}
	
	/**
	 * 要素の取得。
	 * 
	 * @param key キー。
	 * @param defaultvalue キーがない場合に返す値。
	 * @return 要素。
	 */
	public String get(String key, String defaultvalue) {
		String s = (String)map.get(key);
		return s != null ? s : defaultvalue;
	}
	
	/**
	 * 要素の取得。
	 * 
	 * @param key キー。
	 * @param defaultvalue キーがない場合に返す値。
	 * @return 要素。
	 */
	public int getInt(String key, int defaultvalue) {
		String s = (String) map.get(key);
		// A value that is not an integer throws NumberFormatException; the default only covers a
		// missing key.
		return s != null ? Integer.parseInt(s) : defaultvalue;
	}
	
	/**
	 * 要素の取得。
	 * 
	 * @param key キー。
	 * @param defaultvalue キーがない場合に返す値。
	 * @return 要素。
	 */
	public float getFloat(String key, float defaultvalue) {
		String s = (String) map.get(key);
		return s != null ? Float.parseFloat(s) : defaultvalue;
	}
	/**
	 *　指定されたキーの接頭辞を持つキーが存在するか
	 * @param key
	 * @return キーが存在した場合、true、　しなかった場合、　false
	 */
	public boolean containsStartsWith(String key) {
		boolean val =false;
		// An empty prefix matches as soon as any key exists.
		for (int i=0;i<keys.size();i++) {
			String s = (String)keys.get(i);
			if (s.startsWith(key)) {
				val = true;
				break;
			}
		}
		return val;
	}
}
