/*
 * Times RaldelinUtil.fastcompress on every file under the given paths, going at most four
 * directory levels deep. It prints the sizes and elapsed time only for files that took longer than
 * 5 Clock.time units.
 */
package test;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import raldelin.util.Clock;
import raldelin.util.RaldelinUtil;

public class ZipTest{

	static	void	zip(File f,int d) throws IOException{
		if(f.isDirectory()){
			if(d<=0) return;
			File[] list = f.listFiles();
			for(int l=0;l<list.length;l++) zip(list[l],d-1);
		}else{
			// Each file is read whole into one array sized from File.length.
			int len=(int)f.length();
			byte[] b=new byte[len];
			DataInputStream dis=new DataInputStream(new FileInputStream(f));
			dis.readFully(b);
			dis.close();
			
			int t,dt;
			t=Clock.time();
			byte[] b2=RaldelinUtil.fastcompress(b);
			dt=Clock.time()-t;
			if(dt>5) System.out.println("CMP "+b.length+" => "+b2.length+"   dt:"+dt);
		}
	}

	public static void main(String[] args) throws Exception{
		for(int l=0;l<args.length;l++){
			zip(new File(args[l]),4);
			
		}
	}
}
