/*
 * XORs each byte with the low 8 bits of a running key, then shifts the key left and feeds in bit
 * 16 XOR bit 13 XOR 1.
 */
package raldelin.io;

import java.io.IOException;
import java.io.InputStream;

public class DecryptInputStream extends InputStream{
	int X;
	InputStream is;
	public DecryptInputStream(InputStream i, int key){
		is = i;
		X = key;
	}
	public int read() throws IOException{
		int i = is.read();
		if(i>=0){
			i = (i ^ X) & 0xff;
			X = (X << 1) | (((X >>> 16) & 1) ^((X >>> 13) & 1)^1);
		}
		return i;
	}
	public int read(byte[] b,int offs,int len) throws IOException{
		int ret = is.read(b, offs, len);
		// At end of stream ret is -1, so the key stays unchanged.
		for(int l=0;l<ret;l++){
			b[offs+l] = (byte) (b[offs+l] ^ X);
			X = (X << 1) | (((X >>> 16) & 1) ^((X >>> 13) & 1)^1);
		}
		return ret;
	}
	public void close() throws IOException{
		is.close();
	}

	public int getX(){return X;}
}
