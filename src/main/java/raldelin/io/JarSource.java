/*
 * Exposes a JAR's entries as a read-only Resource tree. The constructor copies every entry into an
 * array, and each directory's listing comes from filtering those names by prefix. Content loading
 * uses the same fallback as files: an Externalizer object first, raw bytes if the header is
 * rejected. create, update and delete do nothing.
 */
package raldelin.io;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Jar ファイルの中身を Resource として扱うソース.
 */
public class JarSource
{
  File filepath;
  JarFile jar;
  JarEntry[] entries;
  
  JarResource root;
  
  public JarSource(File f) throws IOException
  {
    filepath = f;
    jar = new JarFile(f);
    entries = new JarEntry[jar.size()];
    Enumeration entriesEnum = jar.entries();
    for(int count=0;entriesEnum.hasMoreElements();){
      entries[count++] = (JarEntry)entriesEnum.nextElement();
    }
    root = new JarResource();
  }
  
  /**
   * 各DataSourceの ルートとなる Resource を返します.
   * 値は絶対に null ではありません.
   */
  public JarResource getRoot()
  {
    return root;
  }
  
  Resource[] getJarList(String path)
  {
    ArrayList found = new ArrayList();
    
    int len = entries.length;
    a:for(int l=0;l<len;l++){
      JarEntry e = entries[l];
      String s = e.getName();
      // Keeps only the direct children of path: with path "a/", "a/b.txt" (no further slash) and
      // "a/c/" (slash only at the end) pass, while "a/c/d.txt" and "a/" itself are skipped.
      int slashIndex = s.indexOf('/',path.length());
      // 階層の深い方は弾くけど、PATHが実際にサブディレクトリになっているものは追加
      if(!s.startsWith(path) || s.length() == path.length() || (slashIndex >= 0 && slashIndex != s.length()-1)) continue a;
      
      found.add(new JarResource(e));
    }
    return (Resource[])found.toArray(new JarResource[found.size()]);
  }
  
  public class JarResource extends Resource
  {
    JarEntry entry;
    String path;
    
    /**
     * Root resource: its empty path makes getJarList return every top-level entry, and it has no
     * entry of its own.
     */
    JarResource()
    {
      name  = "/";
      path = "";
      isdir = true;
    }
    
    JarResource(JarEntry e)
    {
      entry = e;
      path  = e.getName();
      isdir = e.isDirectory();
      // Directory names end in '/', so the search for the previous slash starts before that last
      // character: "a/c/" gives "c", and a top-level "c/" also gives "c" because lastIndexOf
      // returns -1.
      if(isdir) name = path.substring(path.lastIndexOf('/',path.length()-2)+1,path.length()-1);
      else      name = path.substring(path.lastIndexOf('/')+1);
    }

    public InputStream getInputStream()
    {
      try{
        return jar.getInputStream(entry);
      }catch(Exception e){
        return null;
      }
    }

    public void loadContent()
    {
      try{
        BufferedInputStream bis = null;
        try{
          // datastream
          bis = new BufferedInputStream(jar.getInputStream(entry));
          ExternalizerInputStream eis = new ExternalizerInputStream(bis);
          cache = eis.readObject();
          eis.close();
        }catch(StreamCorruptedException sce){
          if(bis != null) bis.close();
          // bytes
          int length = (int)entry.getSize();
          DataInputStream in = new DataInputStream(jar.getInputStream(entry));
          byte[] bytes = new byte[length];
          in.readFully(bytes);
          in.close();
          
          cache = bytes;
        }
      }catch(Exception e){
        System.out.println("Resource["+entry+"] loading error.");
        System.out.println("path:"+name);
        e.printStackTrace();
      }
    }

    public void loadList()
    {
      // Each call builds fresh JarResource objects, unlike the file-based listing, which reuses
      // existing children.
      list = getJarList(path);
      for(int l=0;l<list.length;l++) list[l].parent = this;
    }

    public Resource create(String name, Object o)
    {
      return null;
    }

    public void update(Object o){
    }

    public void delete()
    {
    }
  }
}
