package raldelin.io;

import java.io.InputStream;

import raldelin.util.Inttable;

/**
 * Node of a resource tree (a directory or a file): a file system directory, a kxr archive,
 * a jar, or several trees combined. The content of a file is loaded lazily and cached.
 */
public abstract class Resource {
	protected String name;
	protected boolean isdir;
	protected Object cache;
	protected Resource[] list;
	protected Resource parent;
	protected Inttable userdata;

	public abstract InputStream getInputStream();
	/** Loads the content into cache. */
	public abstract void loadContent();
	/** Builds list, setting the parent of new children. */
	public abstract void loadList();
	/** Creates a child; a null o makes a directory. */
	public abstract Resource create(String name, Object o);
	public abstract void update(Object o);
	public abstract void delete();

	public static Resource open(String path) {
		throw new UnsupportedOperationException("not written yet");
	}
	public static Resource fromClass(Class c, String path) {
		throw new UnsupportedOperationException("not written yet");
	}
	public String getName() {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean isDirectory() {
		throw new UnsupportedOperationException("not written yet");
	}
	public Resource getParent() {
		throw new UnsupportedOperationException("not written yet");
	}
	public Resource getRoot() {
		throw new UnsupportedOperationException("not written yet");
	}
	public String getPath() {
		throw new UnsupportedOperationException("not written yet");
	}
	public Resource[] getList() {
		throw new UnsupportedOperationException("not written yet");
	}
	public Resource getResource(String path) {
		throw new UnsupportedOperationException("not written yet");
	}
	public Object getContent() {
		throw new UnsupportedOperationException("not written yet");
	}
	public void setContent(Object o) {
		throw new UnsupportedOperationException("not written yet");
	}
	public Object getUserData(int key) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void setUserData(int key, Object o) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void flush(int depth) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void reset(int depth) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void load(int depth) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void sync(int depth) {
		throw new UnsupportedOperationException("not written yet");
	}
}
