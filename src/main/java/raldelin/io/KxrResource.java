/*
 * Adapts one archive Entry to Resource. loadContent decodes the entry's bytes into an object
 * through ExternalizerInputStream, falling back to the raw bytes, and keeps the result in cache.
 * loadList wraps each child entry in a new KxrResource whose parent is this one.
 */
package raldelin.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StreamCorruptedException;

public class KxrResource extends Resource{
	KxrFile.Entry e;
	public KxrResource(KxrFile.Entry e){
		this.e=e;
		name=e.getName();
		isdir=e.isDirectory();
	}
	public InputStream getInputStream(){
		return null;
	}
	public void loadContent(){
		// Holds the archive's monitor because getData seeks and reads through the archive's shared
		// position.
		synchronized(e.getKxrFile()){
		try{
			int len=e.size();
			byte[] buf=new byte[len];
			e.getData(buf);
			try{
				ByteArrayInputStream bis=new ByteArrayInputStream(buf);
				ExternalizerInputStream eis=new ExternalizerInputStream(bis);
				cache=eis.readObject();
				eis.close();
			}catch(StreamCorruptedException sce){
				// not a serialized object: keep the raw bytes
				cache=buf;
			}
		}catch(Exception e){
			System.out.println("Resource["+e+"] loading error.");
			System.out.println("path:"+name);
			e.printStackTrace();
		}
		}
	}
	/**
	 * Builds fresh wrappers on every call, replacing any earlier list.
	 */
	public void loadList(){
		KxrFile.Entry[] elist=e.getList();
		KxrResource[] r=new KxrResource[elist.length];
		for(int l=0;l<elist.length;l++){
			r[l]=new KxrResource(elist[l]);
			r[l].parent=this;
		}
		list=r;
	}
	public Resource create(String name,Object o){
		try{
			int neid=0;
			if(o!=null){
				ByteArrayOutputStream baos=new ByteArrayOutputStream();
				ExternalizerOutputStream eos=new ExternalizerOutputStream(baos);
				eos.writeObject(o);
				eos.close();
			}
			return null;
		}catch(Exception e){
			return null;
		}
	}
	/**
	 * Serializes o into memory only; cache takes o when that succeeds, and nothing is written to
	 * the archive.
	 */
	public void update(Object o){
		if(isDirectory())return;

		try{
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			ExternalizerOutputStream eos=new ExternalizerOutputStream(baos);
			eos.writeObject(o);
			eos.close();
			cache=o;
		}catch(Exception e){
			System.err.println("FileResource update failed : "+getName());
			e.printStackTrace();
		}
	}
	public void delete(){
	}
}
