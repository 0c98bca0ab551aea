/*
 * Stores a board in the file system: the index is root/index.txt and each thread is root/<tid in
 * hex>.txt, all read and written as UTF-8 text through BBSData's readers and writers.
 */
package ga2.server.db;

import ga2.data.BBSData;
import ga2.data.BBSSetting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Random;

public class BBSDatabaseFS extends BBSDatabase {
	File root;

	/**
	 * A missing index.txt is not an error; the board simply starts with the freshly constructed
	 * BBSData.
	 */
	public BBSDatabaseFS(File r, BBSSetting bs) {
		root		= r;
		r.mkdirs();

		bset		= bs;
		bbs			= new BBSData();

		try {
			bbs.readIndexList(new InputStreamReader(new FileInputStream(new File(root, "index.txt")), "utf-8"));
		} catch (FileNotFoundException nfex) {
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	int createThread(BBSData.Thread t) throws Exception {
		t.comments[0].time = System.currentTimeMillis();
		//ファイル名先取り
		Random r = new Random(t.comments[0].uid + t.comments[0].time);

		int tid;
		File file;
		do {
			tid = r.nextInt();
			file = new File(root, Integer.toString(tid,16)+".txt");
		} while (file.exists());

		//新規スレッド書き込み
		t.writeThread(new OutputStreamWriter(new FileOutputStream(file),"utf-8"));
		t.file = file;
		t.tid = tid;
		return tid;
	}

	@Override
	BBSData.Thread loadThread(int tid) throws Exception {
		File file = new File(root, Integer.toString(tid,16)+".txt");
		if (!file.exists()) {
			return null;
		}

		BBSData.Thread t = new BBSData.Thread();
		t.readThread(new InputStreamReader(new FileInputStream(file),"utf-8"));
		t.tid	= tid;
		t.file	= file;
		return t;
	}

	@Override
	void saveIndex(BBSData bbs) throws Exception {
		bbs.writeIndexList(new OutputStreamWriter(new FileOutputStream(new File(root, "index.txt")),"utf-8"));
	}
	@Override
	void saveThread(BBSData.Thread t) throws Exception {
		t.writeThread (new OutputStreamWriter(new FileOutputStream(t.file),"utf-8"));
	}
}
