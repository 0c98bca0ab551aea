/*
 * Stores script text as .ssc files under a local scripts folder, deriving each file path from a
 * resource path or a plain path by dropping its first character and its extension. The export
 * methods create missing folders and the file, then write the text using the platform default
 * charset. loadSSC reads the same mapped file back, and isSSCFile tests whether it exists. I/O
 * errors are printed to the console, not thrown.
 */
package tool;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

import raldelin.io.Resource;

public class ScriptFileExporter {
	public void exportSSC(Resource resource,String sorce){
		
		 File f = null;
		String path = resource.getPath();
	    // For example, "/stage/a.kxr" becomes "stage/a.ssc" under "scripts/". A path without a '.'
	    // makes lastIndexOf return -1, and substring then throws StringIndexOutOfBoundsException.
	    path = path.substring(1,path.lastIndexOf("."));
	    path = path+".ssc";
			
	    //ディレクトリの存在を確認
		String parent = resource.getParent().getPath();
		// The parent path is appended right after "scripts" with no separator, so the folder name
		// is correct only when the parent path begins with a slash.
		File folder = new File("scripts"+parent);
		if(!folder.isDirectory()){
			folder.mkdirs();
		}
		
		try {
			
			//ファイルが存在しない場合は作成
			f = new File("scripts/"+path);
			if(!f.exists()){
				f.createNewFile();
			}
			FileOutputStream  fos = new FileOutputStream (f);
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			BufferedWriter out = new BufferedWriter(osw);
				
			//sorceを入力する。改行したい場合は¥n
			out.write(sorce);
			out.flush();
			fos.close();
			osw.close();
			out.close();
			
			System.out.println("scripts/"+path+" 書き込み成功");
			
		} catch (IOException ex) {
				
			ex.printStackTrace();	
			System.out.println("scripts/"+path+" 書き込み失敗");
		}
	}
	
	public String loadSSC(Resource resource){
		
		
		FileReader in;
		
	    // A null resource yields null, just like a missing file or a read error.
	    if(resource == null){
	         return null;
	     }
	     String path = resource.getPath();
	     path = path.substring(1,path.lastIndexOf("."));
	     path = path+".ssc";
		
	     try {
	    	 //ファイルの存在を確認
	    	 File f = new File("scripts/"+path);
	    	 if(f.exists()){
			 in = new FileReader("scripts/"+path);
			 BufferedReader br = new BufferedReader(in);
			 String line;
			 String readtext = "";
			 while ((line = br.readLine()) != null) {
				 // Every line, including the last, gets a CRLF, so the original line endings are
				 // replaced.
				 readtext += line+"\r\n";
			 }
			 br.close();
			 in.close();
			 System.out.println("\n scripts/"+path+" 読み込み成功");
			 
			 return readtext;
	    	 }else{
	    	 System.out.println("scripts/"+path+" ファイルがないので読み込めません");
	    	 return null;
	    	 }
	 	  }catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void exportSSC(String path, String sorce){
		
		 File f = null;
		String parent;

	    // For example, "/s/t/u.txt" gives the folder "s/t" and the file "s/t/u.ssc".
	    parent = path.substring(1, path.lastIndexOf("/"));
	    path = path.substring(1,path.lastIndexOf("."));
	    path = path+".ssc";
	    //ディレクトリの存在を確認
		File folder = new File("scripts/"+parent);
		if(!folder.isDirectory()){
			folder.mkdirs();
		}
		
		try {
			//ファイルが存在しない場合は作成
			f = new File("scripts/"+path);
			if(!f.exists()){
				f.createNewFile();
			}
			

			FileOutputStream  fos = new FileOutputStream (f);
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			BufferedWriter out = new BufferedWriter(osw);
												
			//sorceを入力する。改行したい場合は¥n
			out.write(sorce);
			out.flush();
			fos.close();
			osw.close();
			out.close();
			
			System.out.println("scripts/"+path+" 書き込み成功");
			
		} catch (IOException ex) {
				
			ex.printStackTrace();	
			System.out.println("scripts/"+path+" 書き込み失敗");
		}
	}
	
	 /**
	  * Uses the same path mapping as loadSSC, so a true result means loadSSC will find the file.
	  */
	 public boolean isSSCFile(Resource resource){
		 String path = resource.getPath();
		 path = path.substring(1,path.lastIndexOf("."));
		 path = path+".ssc";
		 File f = new File("scripts/"+path);
		 if(f.exists()){
			 return true;
		 }
		 return false;
	 }
	

	
}
