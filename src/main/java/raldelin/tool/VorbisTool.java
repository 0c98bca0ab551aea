/*
 * Wraps a native Vorbis editing library. The static block loads the library, open passes Ogg
 * Vorbis bytes to n_open and keeps the returned handle in nativeref, and each other instance
 * method passes that handle to a matching native call. A caller must open successfully before
 * saving, converting to a SoundSource, or reading and changing the vendor string and comment
 * entries. createSoundSource packs a sample rate, bit depth, channel count and wave buffer into a
 * new SoundSource.
 */
package raldelin.tool;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import raldelin.app.SoundSource;

/**
 * oggのVorbisファイルを編集させるツール.
 * 処理はネイティブメソッドにすべて任せる.
 */
public class VorbisTool{
    /**
     * Handle returned by n_open. Zero means nothing is open, and open turns a zero result into an
     * IOException.
     */
    private long nativeref;

    static {
        System.loadLibrary("vorbistool");
    }

    public VorbisTool(){
    }

    public void open(File f) throws IOException{
        // Holds the whole file in memory. readFully either fills the array or throws EOFException
        // if the stream ends early.
        byte[] b = new byte[(int)f.length()];

        FileInputStream fis = new FileInputStream(f);
        try {
            new DataInputStream(fis).readFully(b);
        } finally {
            fis.close();
        }

        open(b, 0, b.length);
    }

    public void open(byte[] b, int offs, int len) throws IOException{
        // offs and len select the slice of b that is handed to the native parser.
        nativeref = n_open(b, offs, len);
        if (nativeref == 0) throw new IOException("vorbis open failed...");
    }

    public byte[] save(){
        return n_save(nativeref);
    }

    public void save(String s) throws IOException{
        byte[] b = save();
        // Prints the encoded size to standard output before the file is written.
        System.out.println("save bytes = " + b.length);
        FileOutputStream fos = new FileOutputStream(s);
        try {
            fos.write(b);
        } finally {
            fos.close();
        }
    }

    public SoundSource toSoundSource(){
        return n_toSoundSource(nativeref);
    }

    public String getCommentVendor(){
        return n_getCommentVendor(nativeref);
    }

    public void setCommentVendor(String s){
        n_setCommentVendor(nativeref, s);
    }

    public int getCommentNum(){
        return n_getCommentNum(nativeref);
    }

    public byte[] getCommentAt(int i){
        return n_getCommentAt(nativeref, i);
    }

    public void addComment(byte[] b){
        n_addComment(nativeref, b);
    }

    public void setCommentAt(int i, byte[] b){
        n_setCommentAt(nativeref, i, b);
    }

    // 以下Native

    static SoundSource createSoundSource(float freq, int bits, int ch, ByteBuffer bb){
        // Fills the public fields of a new SoundSource. bits goes into samplebits, and the buffer
        // reference is stored as given.
        SoundSource ss = new SoundSource();
        ss.freq = freq;
        ss.samplebits = bits;
        ss.channel = ch;
        ss.wave = bb;
        return ss;
    }

    static native long n_open(byte[] b, int offs, int len);

    static native byte[] n_save(long ref);

    static native SoundSource n_toSoundSource(long ref);

    static native int n_getCommentNum(long ref);

    static native String n_getCommentVendor(long ref);

    static native void n_setCommentVendor(long ref, String s);

    static native byte[] n_getCommentAt(long ref, int i);

    static native void n_addComment(long ref, byte[] b);

    static native void n_setCommentAt(long ref, int i, byte[] b);
}
