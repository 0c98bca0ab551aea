package raldelin.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prints C source that embeds each class file named in args as encrypted bytes and defines each
 * one through JNI DefineClass.
 */
public class ClassDump {
  static final int key = 0x457f4481;

  static class CryptKey {
    private static final int N = 624;
    private static final int M = 397;
    private static final int MATRIX_A = 0x9908b0df;   /* constant vector a */
    private static final int UPPER_MASK = 0x80000000; /* most significant w-r bits */
    private static final int LOWER_MASK = 0x7fffffff; /* least significant r bits */

    /* Tempering parameters */   
    private static final int TEMPERING_MASK_B = 0x9d2c5680;
    private static final int TEMPERING_MASK_C = 0xefc60000;

    private int mt[];           /* the array for the state vector  */
    private int mti;
    private int mag01[];
    
    private static final long GOOD_SEED = 4357L;

    
    CryptKey(int s) {
      setSeed(s);
    }

    void setSeed(long seed) {                                                   
      mt = new int[N];

      mt[0]= (int)seed;
      // The multiplier chain wraps on int overflow. The loop leaves mti == N, so the first next()
      // regenerates the whole state.
      for (mti=1; mti<N; mti++) {
        mt[mti] =  
          (69069 * mt[mti-1]);
      }

      mag01 = new int[2];
      mag01[0] = 0x0;
      mag01[1] = MATRIX_A;
    }

    final int next() {
      return next(8);
    }
    
    /**
     * Mersenne Twister generation and tempering. The bits argument is not used; each call yields
     * one byte in 0..255.
     */
    final int next(int bits) {
      int y,kk;

      if (mti >= N) { /* generate N words at one time */
        for (kk=0;kk<N-M;kk++) {
          y = (mt[kk]&UPPER_MASK)|(mt[kk+1]&LOWER_MASK);
          mt[kk] = mt[kk+M] ^ (y >>> 1) ^ mag01[y & 0x1];
        }
        for (;kk<N-1;kk++) {
          y = (mt[kk]&UPPER_MASK)|(mt[kk+1]&LOWER_MASK);
          mt[kk] = mt[kk+(M-N)] ^ (y >>> 1) ^ mag01[y & 0x1];               
        }
        y = (mt[N-1]&UPPER_MASK)|(mt[0]&LOWER_MASK);
        mt[N-1] = mt[M-1] ^ (y >>> 1) ^ mag01[y & 0x1];

        mti = 0;
      }

      y = mt[mti++];
      y ^= y >>> 11;                          // TEMPERING_SHIFT_U(y)
      y ^= (y << 7) & TEMPERING_MASK_B;       // TEMPERING_SHIFT_S(y)
      y ^= (y << 15) & TEMPERING_MASK_C;      // TEMPERING_SHIFT_T(y)
      y ^= (y >>> 18);                        // TEMPERING_SHIFT_L(y)

      return y & 0xff;
    }
  }

  static class EncryptorOutputStream extends FilterOutputStream {
    private CryptKey key;
    
    EncryptorOutputStream(OutputStream out,int pw) {
      super(out);
      key = new CryptKey(pw);
    }

    public void write(byte b[], int off, int len) throws IOException {
      if (b == null) {
        throw new NullPointerException();
      }
      
      byte[] buff = new byte[len];

      // Each byte consumes one key byte, so the output does not depend on how the writes are
      // chunked.
      for (int i = 0; i  < len; i++) {
        buff[i] = (byte)(b[off + i] ^ key.next());
      }
      out.write(buff, 0, len);
    }

    public void write(int b) throws IOException {
      write(new byte[]{(byte)(b & 0xff)}, 0, 1);
    }

    public void write(byte b[]) throws IOException {
      write(b, 0, b.length);
    }
  }

  
  public static void main(String args[]) throws Exception {
    String varNames[] = new String[args.length];
    long classSizes[] = new long[args.length];

    // Script output
    System.out.println("// This file is machine generated.");
    System.out.println();
    System.out.println("#define NUM_CLASSES " + args.length);
    System.out.println();
    System.out.println("static jclass launcherClassObjects[NUM_CLASSES];");
    System.out.println("static void defineLauncherClasses(JNIEnv *env, jobject classLoader) {");

    /* Dump the class files in hex. We do this in 2 passes.
     * The first pass dumps the encrypted bytes in hex & records each file size
     * The second pass emits the name, decrypt and DefineClass lines */
    for (int j = 0; j < args.length; j++) {
      // The path without its extension becomes a C identifier: "a/B$C.class" turns into "a_B0C".
      // An argument with no '.' makes substring throw.
      varNames[j] =
        args[j].substring(0, args[j].lastIndexOf('.')).replace('/','_').replace('$','0');
      System.out.println("\tunsigned char " + varNames[j] + "[] = {");
      
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Each argument gets its own seed, key + j, so reordering args changes the bytes of every
      // file.
      EncryptorOutputStream eos = new EncryptorOutputStream(baos, key + j);
      
      InputStream in = new FileInputStream(args[j]);
      byte[] buff = new byte[2048];
      int readSize;

      while ((readSize = in.read(buff)) != -1) {
        eos.write(buff, 0, readSize);
      }
      eos.flush();
      baos.close();

      byte[] data = baos.toByteArray();

      for (int i = 0; i < data.length; i++) {
        System.out.print("0x" + Integer.toHexString(data[i]&0xff) + ", ");
        // The hex bytes are printed 60 per line.
        if (((i + 1) % 60) == 0) {
          System.out.println();
        }
      }

      System.out.println();
      System.out.println("\t};");

      // XOR keeps the length, so the source file size equals the count of encrypted bytes printed.
      classSizes[j] = new File(args[j]).length();
    }

    for (int j = 0; j < args.length; j++) {
      System.out.println(
          "\tchar " + varNames[j] + "_name[] = \"" +
          args[j].substring(0, args[j].lastIndexOf('.')) + "\";");
      System.out.println(
          "\tjbyte* " + varNames[j] + "_data = decrypt("
             + varNames[j] + ", " + classSizes[j] + ");");
      System.out.println(
          "\tlauncherClassObjects[" + j + "] = env->DefineClass(" +
          varNames[j] + "_name, classLoader, (jbyte *)" +
          varNames[j] + "_data, " + classSizes[j] + ");");
    }

    System.out.println("}");
  }
}
