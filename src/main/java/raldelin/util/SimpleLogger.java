/*
 * Appends log lines to one file and flushes after each line. The constructors work out a directory
 * and file name, then open the stream. When no path is given, no file is opened and writeLog does
 * nothing.
 */
package raldelin.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/** ログ書き出し用クラス*/
public class SimpleLogger {
	/** ログファイルのパス */
	String path;
	/** ログファイルの名前 */
	String fileName;
	/** 文字コード */
	String enc;
	PrintStream printStream;
	
	/** コンストラクタ */
	public SimpleLogger() {
		this.enc = "Unicode";
	}
	
	/** コンストラクタ */
	public SimpleLogger(String aFilePath) {
		this(aFilePath,"Unicode");
	}
	
	/** コンストラクタ */
	public SimpleLogger(String aFilePath, String encoding) {
		enc = encoding;
		if (aFilePath==null) {
			return;
		} else {
			// Splits at the last slash: "logs/app.txt" gives path "logs" and name "app.txt"; a
			// bare name goes in the current directory.
			if (aFilePath.lastIndexOf("/")==-1) {
				path = ".";
				fileName = aFilePath;
			} else {
				path = aFilePath.substring(0,aFilePath.lastIndexOf("/"));
				fileName = aFilePath.substring(aFilePath.lastIndexOf("/")+1);
			}
		}
		openFile();
	}
	
	/** コンストラクタ */
	public SimpleLogger(String folder,String file,String encoding) {
		path = folder;
		fileName = file;
		enc = encoding;
		if (path != null) openFile();
	}
	
    
    /** 数値を2桁の文字列にする */
	protected static String numberFormat(int num) {
		return num<10 ? "0"+num : ""+num;
	}
	
    /** ログファイルを開く */
	protected void openFile() {
		// Closes any stream that is already open, so reopening does not leave it open.
		if (printStream != null) {
			printStream.flush();
			printStream.close();
			printStream = null;
		}
		File file = new File(path,fileName);
		try {
			// Opened in append mode, so existing content is kept. On failure the error is printed
			// and printStream stays null, so later writes do nothing.
			FileOutputStream fos = new FileOutputStream(file.getAbsolutePath(),true);
			try {
				printStream = new PrintStream(new BufferedOutputStream(fos,8192),false,enc);
			} catch (IOException ex) {
				fos.close();
				throw ex;
			}
		} catch (IOException ex) {
			System.err.println("[SimpleLogger#openFile] can't open file "+file);
			ex.printStackTrace();
		}
	}
	
    /** ログに書き出し */
	protected synchronized void writeLog(String string) {
		// Synchronized so that lines from different threads do not interleave.
		if (printStream != null) {
			printStream.println(string);
			printStream.flush();
		}
	}
}
