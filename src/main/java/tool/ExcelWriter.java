/*
 * Loads the game settings through the client and writes each setting table as an HTML table saved
 * under a .xls name, which spreadsheet programs can open. main reads the options, runs the client
 * initialization, then calls each write method in a fixed order. Each writer fetches
 * GameSetting.getSetting(), writes a header row, and then writes one row for every non-null array
 * entry, keyed by its array index. The per-style wearability columns line up with the header cells
 * from getStyleList. An IOException from any writer propagates out of main, so the files after it
 * are not produced.
 */
package tool;

import ga2.client.GetAmped2;
import ga2.data.AccessoryData;
import ga2.data.ETCItem;
import ga2.data.EventItem;
import ga2.data.MaterialData;
import ga2.data.MyRoomFurniture;
import ga2.data.OfficialSkinData;
import ga2.data.QuestData;
import ga2.data.StyleData;
import ga2.data.WeaponData;
import ga2.setting.GameSetting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;

import raldelin.tool.scp.CompileError;

public class ExcelWriter {
	/**
	 * -kxrres and -kxrgs only set flags for initKWT, and -dir takes the following argument as the
	 * output folder. Any other argument is silently ignored, and the order of options does not
	 * matter.
	 */
	public static void main(String args[]) throws Exception, CompileError {
		boolean kxrres = false;
		boolean kxrgs = false;
		String dir = "./";
		// オプション処理
		for (int l=0;l<args.length;l++) {
			if (args[l].equals("-kxrres")) {
				kxrres = true;
			} else if (args[l].equals("-kxrgs")) {
				kxrgs = true;
			} else if (args[l].equals("-dir")) {
				// The pre-increment consumes the value, so the loop skips it. For example, "-dir
				// out" makes every file land at "out/gs_style.xls" and so on. If -dir is the last
				// argument, args[++l] throws ArrayIndexOutOfBoundsException.
				dir = args[++l]+"/";
			}
		}
		
		// Initialization comes before any writer, because every writer reads its tables from
		// GameSetting.getSetting() afterward.
		GetAmped2.initKWT(kxrres,kxrgs);
		System.out.println("\n[ Setting OK ]\n");

		// Each call creates or overwrites its file. The calls share no state apart from the
		// setting object, so their order only decides which files exist if one of them throws.
		writeStyle(new File(dir+"gs_style.xls"));
		writeAccs(new File(dir+"gs_accs.xls"));
		writeWeapon(new File(dir+"gs_weapon.xls"));
		writeHead(new File(dir+"gs_head.xls"));
		writeFace(new File(dir+"gs_face.xls"));
		writeBody(new File(dir+"gs_body.xls"));
		writeDeco(new File(dir+"gs_deco.xls"));
		writeOfficialSkin(new File(dir+"gs_skin.xls"));
		writeFurniture(new File(dir+"gs_furniture.xls"));
		writeMaterial(new File(dir+"gs_material.xls"));
		writeEventItem(new File(dir+"gs_eventitem.xls"));
		writeETC(new File(dir+"gs_etc.xls"));
		writeQuest(new File(dir+"gs_quest.xls"));
		writeDict(new File(dir+"gs_dict.xls"));

		System.out.println("\n[ Writing OK ]");
	}
	
	// <tr><th></th>,..タイトル
	static String getStyleList() {
		// Builds the header cells for the per-style columns, one "index:name" cell per non-null
		// style. For example, styles {A, null, B} give "<th>0:A</th><th>2:B</th>".
		String str = "";
		GameSetting set = GameSetting.getSetting();
		for (int i=0;i<set.style.length;i++) {
			StyleData sd = set.style[i];
			if (sd != null) {
				str = str + "<th>"+i+":"+sd.name+"</th>";
			}
		}
		return str;
	}
	
	static void writeStyle(File f) throws IOException {
		OutputStreamWriter out;
		GameSetting set = GameSetting.getSetting();
		// FileOutputStream truncates an existing file. UTF-8 is named explicitly so that the ○/×
		// marks and non-ASCII names survive whatever the platform default is.
		out = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		out.write("<HTML><BODY><TABLE border=\"1\">\n");
		// タイトル
		out.write("<tr><th>id</th><th>privately</th><th>name</th><th>sex</th></tr>\n");
		for (int l=0;l<set.style.length;l++) {
			StyleData sd = set.style[l];
			if (sd != null) {
				// The privately flag is printed as whatever isPrivately() returns, through string
				// concatenation. A null name or sex shows as the text "null".
				out.write("<tr><td>"+l+"</td><td>"+sd.isPrivately()+"</td><td>"+sd.name+"</td><td>"+sd.sex+"</td></tr>\n");
			}
		}
		out.write("</TABLE></BODY></HTML>\n");
		out.close();
		System.out.println("write style ok.");
	}

	static void writeAccs(File f) throws IOException {
		OutputStreamWriter out;
		GameSetting set = GameSetting.getSetting();
		out = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		out.write("<HTML><BODY><TABLE border=\"1\">\n");
		// タイトル
		out.write("<tr><th>id</th><th>privately</th><th>name</th><th>desc</th><th>filename</th>"+getStyleList()+"</tr>\n");
		for (int l=0;l<set.accs.length;l++) {
			AccessoryData ad = set.accs[l];
			if (ad != null) {
				String dirname = "?";
				// "?" remains the folder cell when the accessory has no parts array, an empty one,
				// or a first part without a path.
				if (ad.parts != null && ad.parts.length >= 1 && ad.parts[0].path != null) {
					// 1個目のパスを取り出す
					dirname = ad.parts[0].path;
					// Takes the first path segment that is not empty, "..", or "accs". For
					// example, "../accs/hat01/x.mdl" yields "hat01", and a leading "/" only
					// produces an empty first segment that is skipped. If every segment is
					// skipped, dirname keeps the whole path.
					String[]work = dirname.split("/");
					for (int i=0;i<work.length;i++) {
						if (work[i] != null && !work[i].equals("") && !work[i].equals("..") && !work[i].equals("accs")) {
							dirname = work[i];
							break;
						}
					}
				}
				out.write("<tr><td>"+l+"</td><td>"+ad.isPrivately()+"</td><td>"+ad.name+"</td><td>"+ad.desc+"</td><td>"+dirname+"</td>");
				for (int i=0;i<set.style.length;i++) {
					// This loop runs over every index of set.style, including null entries. It
					// writes ○ when the accessory is wearable by that style index and × otherwise.
					out.write("<td>"+(ad.isWearable(i)?"○":"×")+"</td>");
				}
				out.write("</tr>\n");
			}
		}
		out.write("</TABLE></BODY></HTML>\n");
		out.close();
		System.out.println("write accs ok.");
	}

	static void writeWeapon(File f) throws IOException {
		OutputStreamWriter out;
		GameSetting set = GameSetting.getSetting();
		out = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		out.write("<HTML><BODY><TABLE border=\"1\">\n");
		// タイトル
		out.write("<tr><th>id</th><th>privately</th><th>name</th><th>desc</th></tr>\n");
		for (int l=0;l<set.weapon.length;l++) {
			WeaponData wd = set.weapon[l];
			if (wd != null) {
				out.write("<tr><td>"+l+"</td><td>"+wd.isPrivately()+"</td><td>"+wd.name+"</td><td>"+wd.desc+"</td></tr>\n");
			}
		}
		out.write("</TABLE></BODY></HTML>\n");
		out.close();
		System.out.println("write weapon ok.");
	}

	static void writeHead(File f) throws IOException {
		OutputStreamWriter out;
		GameSetting set = GameSetting.getSetting();
		out = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		out.write("<HTML><BODY><TABLE border=\"1\">\n");
		// タイトル
		out.write("<tr><th>id</th><th>privately</th><th>name</th>"+getStyleList()+"</tr>\n");
		for (int l=0;l<set.head.length;l++) {
			StyleData.Head sd = set.head[l];
			if (sd != null) {
				// The closing </tr> is written only after the per-style loop, so all the style
				// cells stay in this row.
				out.write("<tr><td>"+l+"</td><td>"+sd.isPrivately()+"</td><td>"+sd.name+"</td>");
				for (int i=0;i<set.style.length;i++) {
					out.write("<td>"+(sd.isWearable(i)?"○":"×")+"</td>");
				}
				out.write("</tr>\n");
			}
		}
		out.write("</TABLE></BODY></HTML>\n");
		out.close();
		System.out.println("write head ok.");
	}

	static void writeFace(File f) throws IOException {
		OutputStreamWriter out;
		GameSetting set = GameSetting.getSetting();
		out = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		out.write("<HTML><BODY><TABLE border=\"1\">\n");
		// タイトル
		out.write("<tr><th>id</th><th>privately</th><th>name</th>"+getStyleList()+"</tr>\n");
		for (int l=0;l<set.face.length;l++) {
			StyleData.Face sd = set.face[l];
			if (sd != null) {
				out.write("<tr><td>"+l+"</td><td>"+sd.isPrivately()+"</td><td>"+sd.name+"</td>");
				for (int i=0;i<set.style.length;i++) {
					out.write("<td>"+(sd.isWearable(i)?"○":"×")+"</td>");
				}
				out.write("</tr>\n");
			}
		}
		out.write("</TABLE></BODY></HTML>\n");
		out.close();
		System.out.println("write face ok.");
	}

	static void writeBody(File f) throws IOException {
		OutputStreamWriter out;
		GameSetting set = GameSetting.getSetting();
		out = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		out.write("<HTML><BODY><TABLE border=\"1\">\n");
		// タイトル
		out.write("<tr><th>id</th><th>privately</th><th>name</th>"+getStyleList()+"</tr>\n");
		for (int l=0;l<set.body.length;l++) {
			StyleData.Body sd = set.body[l];
			if (sd != null) {
				out.write("<tr><td>"+l+"</td><td>"+sd.isPrivately()+"</td><td>"+sd.name+"</td>");
				for (int i=0;i<set.style.length;i++) {
					out.write("<td>"+(sd.isWearable(i)?"○":"×")+"</td>");
				}
				out.write("</tr>\n");
			}
		}
		out.write("</TABLE></BODY></HTML>\n");
		out.close();
		System.out.println("write body ok.");
	}

	static void writeDeco(File f) throws IOException {
		OutputStreamWriter out;
		GameSetting set = GameSetting.getSetting();
		out = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		out.write("<HTML><BODY><TABLE border=\"1\">\n");
		// タイトル
		out.write("<tr><th>id</th><th>privately</th><th>name</th>"+getStyleList()+"</tr>\n");
		for (int l=0;l<set.deco.length;l++) {
			StyleData.Decoration sd = set.deco[l];
			if (sd != null) {
				out.write("<tr><td>"+l+"</td><td>"+sd.isPrivately()+"</td><td>"+sd.name+"</td>");
				for (int i=0;i<set.style.length;i++) {
					out.write("<td>"+(sd.isWearable(i)?"○":"×")+"</td>");
				}
				out.write("</tr>\n");
			}
		}
		out.write("</TABLE></BODY></HTML>\n");
		out.close();
		System.out.println("write deco ok.");
	}

	static void writeOfficialSkin(File f) throws IOException {
		OutputStreamWriter out;
		GameSetting set = GameSetting.getSetting();
		out = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		out.write("<HTML><BODY><TABLE border=\"1\">\n");
		// タイトル
		out.write("<tr><th>id</th><th>privately</th><th>localskin</th><th>path</th><th>name</th><th>desc</th></tr>\n");
		for (int l=0;l<set.officialskins.length;l++) {
			OfficialSkinData sd = set.officialskins[l];
			if (sd != null) {
				out.write("<tr><td>"+l+"</td><td>"+sd.isPrivately()+"</td><td>"+sd.localskin+"</td><td>"+sd.path+"</td><td>"+sd.name+"</td><td>"+sd.desc+"</td></tr>\n");
			}
		}
		out.write("</TABLE></BODY></HTML>\n");
		out.close();
		System.out.println("write skin ok.");
	}

	static void writeFurniture(File f) throws IOException {
		OutputStreamWriter out;
		GameSetting set = GameSetting.getSetting();
		out = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		out.write("<HTML><BODY><TABLE border=\"1\">\n");
		// タイトル
		out.write("<tr><th>id</th><th>privately</th><th>name</th><th>desc</th></tr>\n");
		for (int l=0;l<set.furniture.length;l++) {
			MyRoomFurniture fun = set.furniture[l];
			if (fun != null) {
				out.write("<tr><td>"+l+"</td><td>"+fun.isPrivately()+"</td><td>"+fun.name+"</td><td>"+fun.desc+"</td></tr>\n");
			}
		}
		out.write("</TABLE></BODY></HTML>\n");
		out.close();
		System.out.println("write furniture ok.");
	}

	static void writeMaterial(File f) throws IOException {
		OutputStreamWriter out;
		GameSetting set = GameSetting.getSetting();
		out = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		out.write("<HTML><BODY><TABLE border=\"1\">\n");
		// タイトル
		out.write("<tr><th>id</th><th>privately</th><th>name</th><th>desc</th></tr>\n");
		for (int l=0;l<set.mat.length;l++) {
			MaterialData md = set.mat[l];
			if (md != null) {
				out.write("<tr><td>"+l+"</td><td>"+md.isPrivately()+"</td><td>"+md.name+"</td><td>"+md.desc+"</td></tr>\n");
			}
		}
		out.write("</TABLE></BODY></HTML>\n");
		out.close();
		System.out.println("write material ok.");
	}

	static void writeEventItem(File f) throws IOException {
		OutputStreamWriter out;
		GameSetting set = GameSetting.getSetting();
		out = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		out.write("<HTML><BODY><TABLE border=\"1\">\n");
		// タイトル
		out.write("<tr><th>id</th><th>privately</th><th>name</th><th>desc</th></tr>\n");
		for (int l=0;l<set.eventitem.length;l++) {
			EventItem ei = set.eventitem[l];
			if (ei != null) {
				out.write("<tr><td>"+l+"</td><td>"+ei.isPrivately()+"</td><td>"+ei.name+"</td><td>"+ei.desc+"</td></tr>\n");
			}
		}
		out.write("</TABLE></BODY></HTML>\n");
		out.close();
		System.out.println("write eventitem ok.");
	}

	static void writeETC(File f) throws IOException {
		OutputStreamWriter out;
		GameSetting set = GameSetting.getSetting();
		out = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		out.write("<HTML><BODY><TABLE border=\"1\">\n");
		// タイトル
		out.write("<tr><th>id</th><th>privately</th><th>name</th><th>desc</th></tr>\n");
		for (int l=0;l<set.etc.length;l++) {
			ETCItem etc = set.etc[l];
			if (etc != null) {
				out.write("<tr><td>"+l+"</td><td>"+etc.isPrivately()+"</td><td>"+etc.name+"</td><td>"+etc.desc+"</td></tr>\n");
			}
		}
		out.write("</TABLE></BODY></HTML>\n");
		out.close();
		System.out.println("write etc ok.");
	}

	static void writeQuest(File f) throws IOException {
		OutputStreamWriter out;
		GameSetting set = GameSetting.getSetting();
		out = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		out.write("<HTML><BODY><TABLE border=\"1\">\n");
		// タイトル
		out.write("<tr><th>id</th><th>country</th><th>name</th><th>desc</th></tr>\n");
		for (int l=0;l<set.quest.length;l++) {
			QuestData qd = set.quest[l];
			if (qd != null) {
				// Joins the non-null country entries with "|". For example, {"JP", null, "US"}
				// gives "JP|US", and a null array gives an empty cell. The separator is added only
				// once the text is non-empty, so {"", "US"} gives "US".
				String country = "";
				if (qd.country != null) {
					for (int i=0;i<qd.country.length;i++) {
						if (qd.country[i] != null) {
							country = country + (country.length()==0?"":"|") + qd.country[i];
						}
					}
				}
				out.write("<tr><td>"+l+"</td><td>"+country+"</td><td>"+qd.name+"</td><td>"+qd.desc+"</td></tr>\n");
			}
		}
		out.write("</TABLE></BODY></HTML>\n");
		out.close();
		System.out.println("write quest ok.");
	}

	static void writeDict(File f) throws IOException {
		OutputStreamWriter out;
		GameSetting set = GameSetting.getSetting();
		out = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		out.write("<HTML><BODY><TABLE border=\"1\">\n");
		// The raw HashMap is used as-is. Its keys are snapshotted into an array, and rows follow
		// the map's iteration order, which is not sorted.
		HashMap dicts = set.dicts;
		Object[] keys = dicts.keySet().toArray();
		// タイトル
		out.write("<tr><th>key</th><th>value</th></tr>\n");
		for (int l=0;l<keys.length;l++) {
			// The cast assumes every value is a String; any other type throws ClassCastException.
			// A key whose value is null still gets a row, with "null" in the value cell.
			String dict = (String)dicts.get(keys[l]);
			// Angle brackets in values are swapped for full-width ones, so a value containing
			// markup cannot open or close tags inside the table. Keys are not altered.
			if (dict != null) dict = dict.replace("<","＜").replace(">","＞");
			out.write("<tr><td>"+keys[l]+"</td><td>"+dict+"</td></tr>\n");
		}
		out.write("</TABLE></BODY></HTML>\n");
		// Closing the writer flushes the buffered text to the file. Without it, the end of the
		// table could be lost.
		out.close();
		System.out.println("write dict ok.");
	}
}
