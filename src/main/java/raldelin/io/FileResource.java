/*
 * Backs a Resource with a file or directory on disk. A file is read as one Externalizer-format
 * object when its header is accepted, and as raw bytes otherwise. create and update write objects
 * in that format with the header. Rebuilding a directory listing keeps the existing child objects
 * for names that are still present.
 */
package raldelin.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;

public class FileResource extends Resource
{
  File file;
  
  public FileResource(File f)
  {
    file  = f;
    name  = f.getName();
    isdir = f.isDirectory();
  }
  
  public InputStream getInputStream()
  {
    try{
      return new FileInputStream(file);
    }catch(Exception e){
      return null;
    }
  }
  
  public void loadContent()
  {
    try{
      try{
        // datastream
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
        try{
          // The constructor throws StreamCorruptedException when the first short is not an
          // accepted header, which sends the file to the raw-byte branch; other failures,
          // including EOFException for a file under two bytes, reach the outer catch and leave
          // cache unchanged.
          ExternalizerInputStream eis = new ExternalizerInputStream(bis);
          cache = eis.readObject();
          eis.close();
        }finally{
          bis.close();
        }
      }catch(StreamCorruptedException sce){
        // bytes
        int length = (int)file.length();
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        in.close();
        
        cache = bytes;
      }
    }catch(Exception e){
      System.out.println("Resource["+file+"] loading error.");
      System.out.println("path:"+name);
      e.printStackTrace();
    }
  }
  
  public void loadList()
  {
    File[] files = file.listFiles();
    // listFiles returns null when the path is not a directory or cannot be read, and the list then
    // becomes empty.
    if(files == null){
      list = new FileResource[0];
      return;
    }
    
    HashMap<String, Resource> currentChildren = new HashMap();
    if(list != null){
      for(Resource resource:list){
        currentChildren.put(resource.getName(), resource);
      }
    }
    
    Resource[] children = new FileResource[files.length];
    for(int i=0;i<files.length;i++){
      // Children still on disk keep their existing Resource objects and any loaded cache; new
      // names get a fresh FileResource with this as parent, and names gone from disk are dropped.
      if(currentChildren.containsKey(files[i].getName())){
        children[i] = currentChildren.get(files[i].getName());
      }else{
        children[i] = new FileResource(files[i]);
        children[i].parent = this;
      }
    }

    list = children;
  }
  
  /**
   * 子要素を新しく作成します.
   * o が null だった場合 DIRECTORY を作成します.
   */
  public Resource create(String name, Object o)
  {
    File f;
    try{
      // A null object creates a directory and ignores whether mkdir succeeded; any exception makes
      // the method return null.
      if(o == null){
        f = new File(file,name);
        f.mkdir();
      }else{
        f = new File(file,name);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
        try{
          ExternalizerOutputStream eos = new ExternalizerOutputStream(bos);
          eos.writeObject(o);
          eos.close();
        }finally{
          bos.close();
        }
      } 
      FileResource r = new FileResource(f);
      // The written object becomes the cache, so it is not read back; the new resource is not
      // added to list.
      r.cache  = o;
      r.parent = this;
      return r;
    }catch(Exception e){
      return null;
    }
  }

  public void update(Object o)
  {
    if(isDirectory()) return;

    try{
      BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
      try{
        ExternalizerOutputStream eos = new ExternalizerOutputStream(bos);
        eos.writeObject(o);
        eos.close();
      }finally{
        bos.close();
      }
      // cache changes only after the write and close succeed, so a failed write leaves the old
      // value.
      cache = o;
    }catch(Exception e){
      System.err.println("FileResource update failed : " + getName());
      e.printStackTrace();
    }
  }

  /**
   * 自分が管理しているリソースを削除します.
   */
  public void delete()
  {
    file.delete();
    file = null;
  }
}
