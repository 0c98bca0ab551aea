package raldelin.io;

import java.io.File;
import java.io.InputStream;
import java.security.CodeSource;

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

	/**
	 * A file or directory of the file system; null when the path does not exist.
	 */
	public static Resource open(String path) {
		File f = new File(path);
		if(!f.exists()) return null;
		return new FileResource(f);
	}
	/**
	 * Looks path up under the root that class c was loaded from: the kxr archive that loaded it,
	 * else its class directory or jar. Null when not found.
	 */
	public static Resource fromClass(Class c, String path) {
		Resource root;
		if(c.getClassLoader() instanceof KxrFile) {
			root = new KxrResource(((KxrFile)c.getClassLoader()).getRoot());
		} else {
			try {
				CodeSource cs = c.getProtectionDomain().getCodeSource();
				if(cs == null) return null;
				File f = new File(cs.getLocation().toURI());
				if(f.isDirectory()) root = new FileResource(f);
				else root = new JarSource(f).getRoot();
			} catch(Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return root.getResource(path);
	}
	public String getName() {
		return name;
	}
	public boolean isDirectory() {
		return isdir;
	}
	public Resource getParent() {
		return parent;
	}
	public Resource getRoot() {
		Resource r = this;
		while(r.parent != null) r = r.parent;
		return r;
	}
	/**
	 * "" for the root, else "/" and the names from below the root, e.g. "/snd/se/hit.snd".
	 */
	public String getPath() {
		if(parent == null) return "";
		return parent.getPath() + "/" + name;
	}
	/**
	 * The children of a directory; null for a file.
	 */
	public Resource[] getList() {
		if(list == null && isdir) loadList();
		return list;
	}
	/**
	 * Resolves a "/"-separated path: from the root when it starts with "/", else from this
	 * directory, or from the directory holding this file. "." and ".." are understood. Null when
	 * a name is missing.
	 */
	public Resource getResource(String path) {
		Resource r = path.startsWith("/") ? getRoot() : (isdir ? this : parent);
		int p = 0;
		int len = path.length();
		while(r != null && p <= len) {
			int q = path.indexOf('/', p);
			if(q < 0) q = len;
			String n = path.substring(p, q);
			p = q + 1;
			if(n.length() == 0 || n.equals(".")) continue;
			if(n.equals("..")) {
				r = r.parent;
				continue;
			}
			Resource[] l = r.getList();
			r = null;
			if(l == null) break;
			for(int i = 0; i < l.length; i++) {
				if(n.equals(l[i].name)) {
					r = l[i];
					break;
				}
			}
		}
		return r;
	}
	/**
	 * The content of a file, loaded on first use. Content that is a ResourceContent is then told
	 * which resource it came from (event 1). A directory has no content unless one is set.
	 */
	public Object getContent() {
		if(cache == null && !isdir) {
			loadContent();
			if(cache instanceof ResourceContent) ((ResourceContent)cache).contentUpdate(1, this);
		}
		return cache;
	}
	/**
	 * Replaces the content in memory only; update() writes it.
	 */
	public void setContent(Object o) {
		cache = o;
		if(o instanceof ResourceContent) ((ResourceContent)o).contentUpdate(1, this);
	}
	public Object getUserData(int key) {
		return userdata == null ? null : userdata.get(key);
	}
	public void setUserData(int key, Object o) {
		if(userdata == null) userdata = new Inttable();
		userdata.put(key, o);
	}
	/**
	 * Drops the loaded content here and, through depth levels of directories, below; the next
	 * getContent loads it again. User data is kept.
	 */
	public void flush(int depth) {
		cache = null;
		if(depth > 0 && list != null) {
			for(int l = 0; l < list.length; l++) list[l].flush(depth - 1);
		}
	}
	/**
	 * Releases what this subtree holds: loaded content and the user data built from it.
	 */
	public void reset(int depth) {
		cache = null;
		userdata = null;
		if(depth > 0 && list != null) {
			for(int l = 0; l < list.length; l++) list[l].reset(depth - 1);
		}
	}
	/**
	 * Loads the content of a file, or of the files depth levels below a directory.
	 */
	public void load(int depth) {
		if(!isdir) {
			getContent();
		} else if(depth > 0) {
			Resource[] l = getList();
			for(int i = 0; i < l.length; i++) l[i].load(depth - 1);
		}
	}
	/**
	 * Reads the listing of a directory again from its source, and of its subdirectories down to
	 * depth levels.
	 */
	public void sync(int depth) {
		if(!isdir || depth <= 0) return;
		loadList();
		for(int l = 0; l < list.length; l++) list[l].sync(depth - 1);
	}
}
