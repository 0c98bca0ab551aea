/*
 * Wraps a KWTStruct with a format code and a version number for externalized storage. Each record
 * starts with the format byte and the version int, followed by a payload chosen by the format.
 * FORMAT_SERIALIZED writes the struct inline. FORMAT_BINARY and FORMAT_GZIP write a packed length
 * followed by the struct's bytes, compressed for GZIP. Other formats write nothing more. When a
 * binary or GZIP holder is read, only the bytes are kept; getKWTStruct decodes them on its first
 * call and then drops them.
 */
package raldelin.kwt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import raldelin.io.ExternalizerInputStream;
import raldelin.io.ExternalizerOutputStream;
import raldelin.io.StreamTool;

/**

KWTStructHolderはKWTStructのデータ形式を指定しながら、
ExternalizerでKWTStructを読み書きするためのユーティリティである。
FORMAT_BINARYとFORMAT_GZIPではKWTStructをバイト列として保持し、
getKWTStruct()が呼ばれた時点で復元する。

 */
public class KWTStructHolder implements Externalizable{
    public static final int
        serialVersionUID = 1;

    public static final int
        FORMAT_NULL = 0,
        FORMAT_CACHE = 1,
        FORMAT_SERIALIZED = 2,
        FORMAT_BINARY = 3,
        FORMAT_GZIP = 4;

    /**
     * The holder never sets version itself; writeKWTStruct assigns it before writing.
     */
    int
        format,
        version;

    /**
     * Holds a KWTStruct after setKWTStruct or a serialized read, raw bytes after a binary or GZIP
     * read, and null once decode has run.
     */
    Object
        data;

    transient KWTStruct
        struct;

    public KWTStructHolder(){
    
    }

    public KWTStructHolder(KWTStruct kstruct,int fmt){
        setKWTStruct(kstruct,fmt);    
    }

    public int getVersion(){
        return version;
    }

    public int getFormat(){
        return format;
    }

    public void setKWTStruct(KWTStruct kstruct){
        setKWTStruct(kstruct,FORMAT_SERIALIZED);
    }
    /**
     * Encoding happens only when writeExternal runs; this just records the struct and the format.
     */
    public void setKWTStruct(KWTStruct kstruct,int fmt){
        struct = kstruct;
        data = kstruct;
        format = fmt;
    }

    public KWTStruct getKWTStruct()
    throws IOException,ClassNotFoundException
    {
        if(struct == null)
            decode();
        return struct;    
    }

    public void readExternal(ObjectInput in)
    throws IOException,ClassNotFoundException
    {
        // Unknown format codes take the default branch and read no payload, the same as
        // FORMAT_NULL.
        format = in.readByte();
        version = in.readInt();

        switch(format){
        default:
        case FORMAT_CACHE:
        case FORMAT_NULL:
            break;
        case FORMAT_SERIALIZED:
            struct = new KWTStruct();
            struct.readExternal(in);
            data = struct;
            break;
        case FORMAT_BINARY:
        case FORMAT_GZIP:{
            // The input must also be an InputStream for the packed length to be read.
            int len = StreamTool.readPackedInt((InputStream)in);
            data = readBytes(in,len);
        }
        break;
        }
    }

    /**
     * Reads in chunks of at most 8192 bytes, so memory grows with the data actually received
     * rather than the declared length. Example: len 20000 reads 8192, 8192 and then 3616 bytes. A
     * negative length or an early end of stream throws.
     */
    private static byte[] readBytes(ObjectInput in,int len)
    throws IOException
    {
        if(len < 0)
            throw new StreamCorruptedException("invalid length: "+len);
        int bufSize = Math.min(len,8192);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(bufSize);
        byte buf[] = new byte[bufSize];
        int remaining = len;
        while(remaining > 0){
            int n = in.read(buf,0,Math.min(remaining,buf.length));
            if(n < 0)
                throw new EOFException();
            bos.write(buf,0,n);
            remaining -= n;
        }
        return bos.toByteArray();
    }

    public void writeExternal(ObjectOutput out)
    throws IOException
    {
        out.writeByte(format);
        out.writeInt(version);

        switch(format){
        default:
        case FORMAT_CACHE:
        case FORMAT_NULL:
            break;
        case FORMAT_SERIALIZED:
            // data takes priority over struct; after decode data is null, so struct is written
            // instead.
            if(data != null){
                ((KWTStruct)data).writeExternal(out);
            }
            else if(struct != null){
                struct.writeExternal(out);
            }
            else
                throw new IllegalStateException();
            break;
        case FORMAT_BINARY:
        case FORMAT_GZIP:{
            byte bytes[];
            // Bytes read earlier and never decoded are written back unchanged, without being
            // re-encoded.
            if(data != null && data instanceof byte[]){
                bytes = (byte[])data;
            }
            else{
                if(struct == null)
                    throw new IllegalStateException();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                OutputStream stream = bos;
                if(format == FORMAT_GZIP){
                    stream = new GZIPOutputStream(stream);
                }
                ExternalizerOutputStream eos = new ExternalizerOutputStream(stream);
                struct.writeExternal(eos);
                // The stream chain is closed before the bytes are taken so that the output in bos
                // is complete.
                eos.close();

                bytes = bos.toByteArray();
            }
            StreamTool.writePackedInt(bytes.length,(OutputStream)out);
            out.write(bytes,0,bytes.length);
        }
        break;
        }
    }

    /**
     * Example: a FORMAT_GZIP holder unzips its bytes and rebuilds a new KWTStruct from them.
     * Afterwards data is null, so the work happens only once.
     */
    void decode()
     throws IOException,ClassNotFoundException
    {
        switch(format){
        default:
        case FORMAT_CACHE:
        case FORMAT_NULL:
            break;
        case FORMAT_SERIALIZED:
            struct = (KWTStruct)data;
            break;
        case FORMAT_BINARY:
        case FORMAT_GZIP:{
            InputStream input =  new ByteArrayInputStream((byte[])data);
            if(format == FORMAT_GZIP){
                input = new GZIPInputStream(input);
            }
            ExternalizerInputStream eis = new ExternalizerInputStream(input);
            struct = new KWTStruct();
            struct.readExternal(eis);
            eis.close();
        }
        break;
        }
        data = null;    
    }

    public String toString(){
        return "KWTStructHolder["+getFormatName(format)+",ver="+version+",data="+data+",struct="+struct+"]";    
    }


    public static String getFormatName(int format){
        switch(format){
        case FORMAT_NULL:return "NULL";
        case FORMAT_CACHE:return "CACHE";
        case FORMAT_SERIALIZED:return "SERIALIZED";
        case FORMAT_BINARY:return "BINARY";
        case FORMAT_GZIP:return "GZIP";
        default:return "UNKNOWN("+format+")";
        }
    }
}
