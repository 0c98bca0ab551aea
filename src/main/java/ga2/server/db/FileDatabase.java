/*
 * Stores one file per integer id under rootdir, spread over maxdirs numbered subdirectories that
 * the constructor creates up front. getFileName builds each relative path from the id. The read
 * and write methods either serialize an object through the Externalizer streams or copy raw bytes,
 * opening and closing the file on every call.
 */
package ga2.server.db;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import raldelin.io.ExternalizerInputStream;
import raldelin.io.ExternalizerOutputStream;

public class FileDatabase {
	public String rootdir;
	public String prefix;
	public String extention;
	public int maxdirs;
	public boolean autodirgen;

	File rootfile;
	/**
	 * Throws if rootdir cannot be created or is not a directory, or if any subdirectory
	 * 0..maxdirs-1 ends up not being a directory after the attempt to create it.
	 */
	public FileDatabase(String _root, String _pre, String _ext, int _maxd, boolean _auto) throws IOException {
		rootdir = _root;
		prefix = _pre;
		extention = _ext;
		maxdirs = _maxd;
		autodirgen = _auto;

		rootfile = new File(rootdir);
		if (!rootfile.exists()) {
			if (!rootfile.mkdirs()) {
				throw new FileNotFoundException("can't create dir : " + rootdir.toString());
			}
		}
		if (!rootfile.isDirectory()) {
			throw new IOException("not directory : " + rootdir.toString());
		}
		//subdirs
		for (int n = 0; n < maxdirs; n++) {
			File dir = new File(rootfile, n+"");
			if (!dir.exists()) {
				dir.mkdir();
			}
			if (!dir.isDirectory()) {
				throw new IOException("not directory : " + dir.toString());
			}
		}
	}

	/**
	 * Replaces any existing file for the id, and the stream is closed even when serialization
	 * throws.
	 */
	public void writeData(int id, Object obj) throws IOException {
		String fileName = getFileName(id);
		File file = new File(rootfile, fileName);

		ExternalizerOutputStream eos = new ExternalizerOutputStream(new FileOutputStream(file));
		try {
			eos.writeObject(obj);
		} finally {
			eos.close();
		}
	}
	public Object readData(int id) throws IOException, ClassNotFoundException {
		String fileName = getFileName(id);

		File file = new File(rootfile, fileName);
		ExternalizerInputStream eis = new ExternalizerInputStream(new FileInputStream(file));

		Object obj;
		try {
			obj = eis.readObject();
		} finally {
			eis.close();
		}
		return obj;
	}
	public void writeBytes(int id, byte[] data) throws IOException {
		String fileName = getFileName(id);

		File file = new File(rootfile, fileName);
		FileOutputStream fos = new FileOutputStream(file);

		try {
			fos.write(data, 0, data.length);
		} finally {
			fos.close();
		}
	}
	/**
	 * The buffer is sized from the file length; a missing file gives length 0, and FileInputStream
	 * then throws FileNotFoundException.
	 */
	public byte[] readBytes(int id) throws IOException {
		String fileName = getFileName(id);

		File file = new File(rootfile, fileName);
		byte[] data = new byte[(int)file.length()];

		DataInputStream dis = new DataInputStream(new FileInputStream(file));
		try {
			dis.readFully(data);
		} finally {
			dis.close();
		}
		return data;
	}
	/**
	 * Returns the directory named by the id's file path plus ext, creating it if it is missing.
	 */
	public File getDir(int id, String ext) {
		String fileName = getFileName(id);

		File file = new File(rootfile, fileName + ext);
		if (!file.exists()) {
			file.mkdir();
		}
		return file;
	}
	public boolean delete(int id) {
		String fileName = getFileName(id);

		File file = new File(rootfile, fileName);
		return file.delete();
	}

	/**
	 * maxdirs must be positive, or the modulo throws ArithmeticException. The subdirectory uses
	 * the absolute value while the name keeps the sign: with maxdirs 10, prefix "u" and extension
	 * ".dat", id -123 maps to 3/u-123.dat. A null prefix or extension is left out.
	 */
	public String getFileName(int id) {
		StringBuffer sb = new StringBuffer();
		int dir = Math.abs(id) % maxdirs;

		sb.append(dir).append('/');
		if (prefix != null) {
			sb.append(prefix);
		}
		sb.append(id);
		if (extention != null) {
			sb.append(extention);
		}

		return sb.toString();
	}
}
