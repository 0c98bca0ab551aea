package raldelin.io;

import java.io.IOException;
import java.io.OutputStream;

/** XORs each byte with the key, then shifts the key left feeding in bit 16 XOR bit 13 XOR 1. */
public class EncryptOutputStream extends OutputStream{
	int X;
	OutputStream os;
	public EncryptOutputStream(OutputStream o, int key){
		os = o;
		X = key;
	}
	public void write(int b) throws IOException{
		os.write((b ^ X) & 0xff);
		X = (X << 1) | (((X >>> 16) & 1) ^((X >>> 13) & 1)^1);
	}
	public void write(byte[] b, int offs,int len) throws IOException{
		for(int l=offs;l<offs+len;l++){
			os.write((b[l] ^ X) & 0xff);
			X = (X << 1) | (((X >>> 16) & 1) ^((X >>> 13) & 1)^1);
		}
	}
	public void close() throws IOException{
		os.close();
	}
	public void flush() throws IOException{
		os.flush();
	}

	public int getX(){return X;}
}
