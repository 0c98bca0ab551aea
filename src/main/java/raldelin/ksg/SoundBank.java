/*
 * Builds the synthesizer's shared sound tables once, at class initialization: waveforms, preset
 * voices and drum kits, and arpeggio sequences. Waveforms come from hex sample strings, from
 * WaveForm functions that are sampled and normalized, and from mixes of slots filled earlier.
 * Sampled ADPCM records from a bundled resource can then overwrite slots by id. Voices and drum
 * kits are decoded from a 6-bit text encoding into short arrays, and voicestr and drvoicestr
 * encode them back. genarp parses compact MML strings into arpeggio step data. The static
 * initializer fills everything in a fixed order, because later entries read slots set before them.
 */
package raldelin.ksg;

import java.util.Arrays;

import raldelin.util.ResourceManager;

/**
 * Every table is a fixed-size public static array filled by the static initializer below. The
 * array references are final, but their slots are not, so loadADPCM and outside callers can
 * replace entries afterwards.
 */
public class SoundBank {
  /**
   * Diagnostic entry point. It blends level 0 of the mip chains in slots 25 and 17 with weight
   * 72/256 toward slot 17, applies a fixed gain, and prints every fourth blended sample as two hex
   * digits, followed by the peak absolute value. It needs the static initializer to have run, and
   * the casts need both slots to hold Wave.MipMapPCM.
   */
  public static void main(String[] args) {
    Wave.PCM p1, p2;
    p1 = ((Wave.MipMapPCM)wav[25]).pcm[0];
    p2 = ((Wave.MipMapPCM)wav[17]).pcm[0];
    System.out.println(p1.wav.length + " " + p2.wav.length);
    float w = 72/256.0f;
    float gain = 1.1737089f;
    float max = 0;
    int reso = 4;
    for(int l = 0; l < p1.wav.length; l++) {
      // Linear interpolation p1 + (p2-p1)*w, scaled from 16-bit to about -1..1 and then multiplied
      // by gain. Example: p1=0 and p2=25600 give 7200, then 7200/32768 ≈ 0.2197, and times the
      // gain that is ≈ 0.2579.
      float v = ((float)(p1.wav[l] + (p2.wav[l]-p1.wav[l])*w)/32768.0f)*gain;
      max = Math.max(max, Math.abs(v));
      // Maps -1..1 onto 1..255 around 128, so v=0 prints "80". The worked value above gives
      // (int)(32.75)+128 = 160, printed "a0". Peaks beyond ±1 fall outside the byte range.
      int i = (int)(v*127) + 128;
      // Prints only every reso-th sample, a 4:1 decimation, while max still covers every sample.
      if(l%reso==0) {
        // Integer.toString drops leading zeros, so values below 16 get a '0' prefix to keep every
        // sample at two digits.
        System.out.print((i<16 ? "0" : "") + Integer.toString(i, 16));
      }
    }
    System.out.println();
    System.out.println("max " + max);
  }
  /**
   * Repeats each character num times in place, so exp("ab",3) gives "aaabbb". With genwave this
   * makes each hex digit span num samples. A num of 0 yields an empty string.
   */
  public static String exp(String s, int num) {
    StringBuffer sb = new StringBuffer(s.length()*num);
    for(int l = 0; l < s.length(); l++) {
      for(int j = 0; j < num; j++) {
        sb.append(s.charAt(l));
      }
    }
    return sb.toString();
  }
  /**
   * Same as exp, but the unit is a two-character pair: exp2("abcd",2) gives "ababcdcd". s needs an
   * even length, since charAt(l+1) reads one past the current character.
   */
  public static String exp2(String s, int num) {
    StringBuffer sb = new StringBuffer(s.length()*num);
    for(int l = 0; l < s.length(); l+=2) {
      for(int j = 0; j < num; j++) {
        sb.append(s.charAt(l));
        sb.append(s.charAt(l+1));
      }
    }
    return sb.toString();
  }
  /**
   * Hex digit value, accepting either case. Any other character counts as 0 instead of raising an
   * error.
   */
  private static int charHex(char c) {
    if(c >= '0' && c <= '9') {
      return c - '0';
    }
    if(c >= 'a' && c <= 'f') {
      return c - 'a' + 10;
    }
    if(c >= 'A' && c <= 'F') {
      return c - 'A' + 10;
    }
    return 0;
  }
  /**
   * Decodes groups of w hex digits into signed 16-bit samples. Each group fills the top w nibbles
   * of a 16-bit word, which is then shifted down by 32768. With w=1, 'f' gives 0xF000-32768 =
   * 28672, '8' gives 0 and '0' gives -32768. With w=2 the pair "c0" gives 0xC000-32768 = 16384. w
   * must be 1..4; digits left over after the last full group are not stored.
   */
  public static Wave genwave(int w, String pcmstr, int mipnum, float mipbase) {
    short[] s = new short[pcmstr.length()/w];
    int v = 0;
    for(int l = 0; l < pcmstr.length(); l++) {
      // Each new digit enters at bit (4-w)*4 while earlier digits move up one nibble, so after w
      // digits the first one sits in bits 12..15.
      v = (v<<4) | (((charHex(pcmstr.charAt(l)))) << ((4-w)*4));
      if((l%w)==(w-1)) {
        // Subtracting 32768 shifts the unsigned 0..0xFFFF word into the signed short range.
        s[l/w] = (short)(v-32768);
        v = 0;
      }
    }
    return genwave(s, mipnum, mipbase, 0);
  }
  /**
   * Convenience form with a pitch bias of 0.
   */
  public static Wave genwave(WaveForm f, int samplenum, int mipnum, float mipbase) {
    return genwave(f, samplenum, mipnum, mipbase, 0);
  }
  /**
   * Samples f at samplenum evenly spaced phases norm = l/samplenum in [0,1), so one cycle of a
   * period-1 shape fills the buffer exactly, with no repeated end point.
   */
  public static Wave genwave(WaveForm f, int samplenum, int mipnum, float mipbase, float pitchbias) {
    short[] s = new short[samplenum];
    double a = 0;
    for(int l = 0; l < samplenum; l++) {
      // The first pass finds the peak absolute amplitude. getAmp is called again in the second
      // pass, so it must return the same value for the same norm.
      a = Math.max(a, Math.abs(f.getAmp(((double)l)/samplenum)));
    }
    // normalize to full 16-bit range
    a = Short.MAX_VALUE/a;
    // Scaling by 32767/peak makes the largest sample exactly ±32767; for example, a peak of 0.5
    // gives a factor of 65534. An all-zero shape gives an infinite factor, and 0 times infinity is
    // NaN, which the short cast turns into 0.
    for(int l = 0; l < samplenum; l++) {
      s[l] = (short)(f.getAmp(((double)l)/samplenum)*a);
    }
    return genwave(s, mipnum, mipbase, pitchbias);
  }
  /**
   * Wraps the samples in a Wave.PCM that loops over the whole buffer. With mipnum above 0 it also
   * builds successively halved copies and returns them as a Wave.MipMapPCM whose level 0 is the
   * full buffer. The array s is stored as given, not copied.
   */
  public static Wave genwave(short[] s, int mipnum, float mipbase, float pitchbias) {
    Wave.PCM pcm = new Wave.PCM();
    pcm.wav = s;
    // The base pitch comes from the sample count through Wave.getBasePitch plus pitchbias. The
    // halved levels reuse this same value.
    pcm.basepitch = (float)Wave.getBasePitch(s.length)+pitchbias;
    pcm.loopstart = 0;
    pcm.loopend = s.length;
    if(mipnum==0) {
      return pcm;
    } else {
      // each mip level halves the sample count of the previous one
      Wave.PCM[] mip = new Wave.PCM[mipnum+1];
      mip[0] = pcm;
      // Example: 512 samples with mipnum 5 give levels of 512, 256, 128, 64, 32 and 16 samples,
      // six entries in all.
      for(int l = 1; l <= mipnum; l++) {
        mip[l] = new Wave.PCM();
        mip[l].wav = half(mip[l-1].wav);
        mip[l].basepitch = mip[l-1].basepitch;
        mip[l].loopstart = 0;
        // The loop end halves along with the buffer, so it keeps marking the same point in the
        // waveform.
        mip[l].loopend = mip[l-1].loopend>>1;
      }
      Wave.MipMapPCM mippcm = new Wave.MipMapPCM();
      mippcm.pcm = mip;
      mippcm.mipbase = mipbase;
      return mippcm;
    }
  }
  /**
   * Two-to-one decimation that averages neighbour pairs. The int sum of two shorts cannot
   * overflow, and >>1 rounds toward negative infinity, so (-3 + 0)>>1 is -2. An odd final sample
   * is dropped.
   */
  private static short[] half(short[] s) {
    short[] h = new short[s.length/2];
    for(int l = 0; l < h.length; l++) {
      h[l] = (short)((s[l*2]+s[l*2+1])>>1);
    }
    return h;
  }
  
  /**
   * Shared analytic waves. sinwav also fills every wav slot that the initializer does not assign.
   */
  public static final Wave sinwav = new Wave.Sin();
  public static final Wave sawwav = new Wave.Saw();
  public static final Wave triwav = new Wave.Tri();

  /**
   * Base for single-cycle shapes sampled by genwave. Subclasses implement getAmp and build it from
   * the period-1 helpers below. Any overall amplitude scale works, because genwave normalizes the
   * peak.
   */
  static abstract class WaveForm {
    /**
     * Fixed pseudo-random values read by rnd. They lie in -128..127, so dividing by the table
     * length of 128 keeps rnd within [-1, 1).
     */
    int[] rndtable =
    { 122, -40,   8,  96,  76,-107, -74,  12,  92,  87, -82,  96, 121,  40, -38,  30,
       40,   5, -88, 114,-124,-104,  40,-109, 126,  80,  26,  42,  93,  45, -22, -26,
      100,  35, 103, -58,  17, -41,  85,  26,  19, 113, -98,  37, -56,  79, -96,  -2,
      110, -81, -66,   9,  23, -82,  97,  95,  77, -61,  26, -12,-113,   8,  62,-105,
       57,  43, 124,  50, -65, -12,  36,  43, 103,  82, -20, -19,  -5,  37, 123, 108,
      -25,  98,  37,  71, -78, 123,  19,  81, 104,  19,  27, -24,  28,  25, -50, -21,
        9,  52,  46, 115,-122,-127,  45,  63,  17, -14, -37, -45,-111, -68,  80,  94,
     -121,  32,  12,  87,  28,  -2,  12,   6,   6,   2,  99,   5, -64, 107,  45,  31 };
    
    /**
     * Amplitude at phase norm. genwave passes values in [0,1), and the helpers repeat with period
     * 1 for any non-negative phase.
     */
    abstract double getAmp(double norm);
    /**
     * Period-1 sine and cosine: norm 0.25 is a quarter cycle, so sin(0.25) is 1.
     */
    double sin(double norm) {
      return Math.sin(norm*2*Math.PI);
    }
    double cos(double norm) {
      return Math.cos(norm*2*Math.PI);
    }
    /**
     * Rising ramp with period 1: 0 at norm 0, 0.5 at 0.25, and near 1 just before 0.5, where it
     * wraps to -1. Java's % keeps the sign of a negative operand, so the shape differs for
     * negative phases.
     */
    double saw(double norm) {
      return (((norm*2)+1)%2)-1;
    }
    /**
     * Square wave: (int)(norm*2) is even in the first half of each period and odd in the second,
     * giving -1 and then +1.
     */
    double pulse(double norm) {
      return (((int)(norm*2))&1)*2-1;
    }
    /**
     * Triangle: with x = 2·norm mod 2, min(x, 2-x) folds the ramp. It is -1 at norm 0, 0 at 0.25
     * (min(0.5,1.5)·2-1) and +1 at 0.5.
     */
    double tri(double norm) {
      return Math.min((norm*2)%2, 2-(norm*2)%2)*2-1;
    }
    /**
     * Stepped noise: norm*128 picks an entry, so the value changes every 1/128 of norm, and the &
     * 31 mask wraps the index into 0..31.
     */
    double rnd(double norm) {
      return rndtable[((int)(norm*rndtable.length))&31]/(double)(rndtable.length);
    }
    /**
     * Limits v to [-c, c]; c is expected to be non-negative.
     */
    double clamp(double v, double c) {
      return v < -c ? -c : v > c ? c : v;
    }
    /**
     * Square root that keeps the sign, pushing small magnitudes toward ±1: 0.25 becomes 0.5 and
     * -0.25 becomes -0.5.
     */
    double ssqrt(double v) {
      return v < 0 ? -Math.sqrt(-v) : Math.sqrt(v);
    }
  }

  /**
   * Waveform slots by number. After the static initializer, every slot holds a wave, sinwav where
   * nothing else was assigned.
   */
  public static final Wave[] wav = new Wave[256];
  /**
   * Working voice and drum tables. Each slot gets its own clone of the matching preset, so editing
   * a slot's shorts does not change psvoice or psdrvoice.
   */
  public static final short[][] voice = new short[256][];
  public static final short[][] drvoice = new short[256][];
  /**
   * Arpeggio sequences by index. The initializer leaves slots 0, 22 and 40..63 null.
   */
  public static final ArpSequence[] arp = new ArpSequence[64];
  /**
   * Preset voices hold 36 parameter shorts followed by one short per name character, as built by
   * genvoice. psdrvoice holds drum kits of 62 parameter shorts plus the name, from gendrumset.
   */
  public static final short[][] psvoice  = new short[256][];
  public static final short[][] psdrvoice= new short[256][];
  // semitone offsets of the notes a..g relative to c
  private static final int[] noteval = {9,11,0,2,4,5,7};
  static {
    // Sine source of 512 samples with five mip levels. Among the entries below, only wav[33] uses
    // it.
    Wave pcmsin = genwave(new WaveForm() {
      double getAmp(double norm) {
        return sin(norm);
      }
    }, 256*2, 5, 36f);
    // Filling first means any slot not assigned below, or later by loadADPCM, still holds a usable
    // wave.
    Arrays.fill(wav, sinwav);
    // With w=1 each digit is one sample and exp stretches it, so 32 digits times 8 give 256
    // samples before the mip levels are built.
    wav[0] = genwave(1, exp("ffffffffffffffff0000000000000000", 8), 5, 36f);
    wav[1] = genwave(1, exp("ffffffffffffffffffff000000000000", 8), 5, 36f);
    wav[2] = genwave(1, exp("ffffffffffffffffffffffff00000000", 8), 5, 36f);
    wav[3] = genwave(1, exp("ffffffffffffffffffffffffffff0000", 8), 5, 36f);
    wav[4] = genwave(1, exp("89abcdefedcba98765432101234567", 8), 5, 36f);
    wav[5] = sinwav;
    wav[6] = genwave(1, exp("89abcdef01234567", 16), 4, 48f);
    wav[7] = genwave(new WaveForm() {
      double getAmp(double norm) {
        return sin(norm)*0.4+sin(norm*4)*0.2+sin(norm*8)*0.1+sin(norm*16)*0.2+sin(norm*32)*0.1;
      }
    }, 128*2, 4, 36f);
    wav[8] = genwave(new WaveForm() {
      double getAmp(double norm) {
        return sin(norm)*0.35+sin(norm*4)*0.35+tri(norm*8)*0.1+tri(norm*16)*0.2;
      }
    }, 128*2, 4, 36f);
    // With w=2 each sample comes from a two-digit group, giving 256 levels instead of 16. exp2
    // repeats each pair as one unit.
    wav[9] = genwave(2, exp2("000e20406080a0bfbebcbab7b1a9a09c908066405080a0bf9060004080a08010", 8), 3, 36f);
    wav[10] = genwave(new WaveForm() {
      double getAmp(double norm) {
        return tri(norm)*0.3+tri(norm*4)*0.2+rnd(norm*2)*0.6;
      }
    }, 128*2, 4, 36f);
    wav[11] = genwave(1, exp("fedcbfedcbafedcb000035146412000", 8), 3, 36f);
    wav[12] = genwave(new WaveForm() {
      double getAmp(double norm) {
        return sin(norm)*0.5+sin(norm*2)*0.5;
      }
    }, 256*2, 5, 36f);
    wav[13] = genwave(new WaveForm() {
      double getAmp(double norm) {
        return sin(norm)*0.4+saw(norm*4)*0.4+saw(norm*5)*0.2;
      }
    }, 128*2, 3, 36f);
    wav[14] = genwave(new WaveForm() {
      double getAmp(double norm) {
        double a = 0;
        for(int m = 1; m <= 10; m++) {
          a += sin(norm*m)/m;
        }
        return a*2.1/Math.PI *0.8+sin(norm*4)*0.2;
      }
    }, 128*2, 4, 36f);
    wav[15] = genwave(new WaveForm() {
      double getAmp(double norm) {
        return pulse(norm)*0.3+sin(norm)*0.2+rnd(norm*0.5)*0.5;
      }
    }, 128*2, 4, 36f);
    wav[16] = genwave(new WaveForm() {
      double getAmp(double norm) {
        return clamp(tri(norm)*4,0.7)+tri(norm*8)*0.3;
      }
    }, 128*2, 4, 36f);
    wav[17] = genwave(new WaveForm() {
      double getAmp(double norm) {
        double v = norm;
        v = sin(v);
        v = sin(v);
        return v;
      }
    }, 128*2, 5, 36f);
    wav[18] = genwave(new WaveForm() {
      double getAmp(double norm) {
        return ssqrt(sin(norm));
      }
    }, 128*2, 4, 36f);
    wav[19] = genwave(new WaveForm() {
      double getAmp(double norm) {
        return pulse(norm*norm)*0.35+pulse(norm*norm*2)*0.35+rnd(norm*0.5)*0.3;
      }
    }, 128*2, 4, 36f);
    wav[20] = genwave(1, exp("0a9a9aba8fac478979874daf8aba9b9a", 16), 3, 48f);
    wav[21] = genwave(new WaveForm() {
      double getAmp(double norm) {
        return norm <= 0.75 ?
               ssqrt(sin(norm/0.75)*0.9+tri((norm/0.75)*16)*0.1) :
               ssqrt(sin(norm/0.75*2)*0.9+tri((norm/0.75*16)*2)*0.1);
      }
    }, 256*2, 5, 36f);
    wav[22] = genwave(new WaveForm() {
      double getAmp(double norm) {
        // Only the ratio of the terms survives normalization, so the factor 6 keeps the noise term
        // at most about 0.4/6 of the sine.
        return sin(norm)*6+rnd(norm*2)*0.4;
      }
    }, 128*2, 4, 36f);
    wav[23] = genwave(1, exp("4a27f016fb53d69c", 16), 3, 48f);
    wav[24] = genwave(1, exp("bf9d5a98765a2604", 16), 3, 48f);
    wav[25] = genwave(2, exp2("1563cfd7b3a5968273687a95989c9c858dc1e2ad98bab56e29176fafb3b2c29e7a6f74627ca08b567ac0fef3bec4ecc48d87a6b3becec2bac3c0b3967c868033", 4), 3, 36f);
    wav[26] = genwave(2, exp2("0004080c10181c242c38404c6080acd0f0fcfcf8f4e8d8c8bcb0a49890847860646078849098a4b0bcc8d8e8f4f8fcfcf0d0ac80604c40382c241c18100c0804", 4), 3, 36f);
    wav[27] = genwave(2, exp2("0040b0b89ca4aca8a094a4bcb4b0a88890d0fcc4b4e8ec9c48287cb09c8ca0887888a08c9cb07c28489cece8b4c4fcd09088a8b0b4bca494a0a8aca49cb8b040", 4), 3, 36f);
    wav[28] = genwave(new WaveForm() {
      double getAmp(double norm) {
        return norm <= 0.5 ? sin(norm)*2-1 : -1;
      }
    }, 128*2, 4, 36f);
    wav[29] = genwave(new WaveForm() {
      double getAmp(double norm) {
        return saw(norm)*0.5 + tri(norm*0.5)*0.2 + tri(norm*0.25)*0.1
                             + tri(norm*2)*0.1 + saw(norm*3)*0.05 + saw(norm*4)*0.05;
      }
    }, 128*2, 4, 36f);
    wav[30] = triwav;
    wav[31] = sawwav;
    wav[32] = genwave(new WaveForm() {
      double getAmp(double norm) {
        return norm <= 0.5 ? sin(norm) : saw(norm);
      }
      
    }, 128*2, 4, 36f);
    // Mixes built by Wave.DoubleWave receive the wave objects from slots filled above, so these
    // lines must stay after the slots they read.
    wav[33] = new Wave.DoubleWave(wav[12], 0.5f, pcmsin, 0.5f, 7f);
    wav[34] = genwave(new WaveForm() {
      double getAmp(double norm) {
        return norm <= 0.7 ?
               ssqrt(sin(norm/0.7)) :
               ssqrt(tri((norm/0.7)*2-0.7));
      }
    }, 256*2, 5, 36f);
    wav[35] = genwave(new WaveForm() {
      double getAmp(double norm) {
        return norm <= 0.5 ? sin(norm) : -sin(norm*3);
      }
    }, 256*2, 5, 36f);
    wav[36] = genwave(1, exp("8cfeb9875214", 16), 4, 48f);
    // Each mix here and in the lines below reads earlier slots only. That is why the mixes come
    // after all the generated waves.
    wav[37] = new Wave.DoubleWave(wav[ 0],0.5f, wav[ 0],0.5f, 0.1);
    wav[38] = new Wave.DoubleWave(wav[ 1],0.5f, wav[ 1],0.5f, 0.1);
    wav[39] = new Wave.DoubleWave(wav[ 3],0.5f, wav[ 3],0.5f, 0.1);
    wav[40] = new Wave.TriWave(wav[ 6],0.5f, wav[ 6],0.5f, 0.1, wav[6], 0.5f, -0.1);
    wav[41] = new Wave.DoubleWave(wav[13],0.5f, wav[13],0.5f, 0.07);
    wav[42] = new Wave.DoubleWave(wav[11],0.6f, wav[13],0.4f, 0f);
    wav[43] = new Wave.DoubleWave(wav[19],0.65f, wav[19],0.35f, 7f);
    wav[44] = new Wave.DoubleWave(wav[19],0.65f, wav[19],0.35f, 9f);
    wav[45] = new Wave.DoubleWave(wav[25],0.5f, wav[20],0.5f, 0.1);
    wav[46] = new Wave.DoubleWave(wav[36],0.5f, wav[18],0.5f, 0f);
    
    // When no byte array comes back, loading is skipped and the synthesized waves stay in place.
    // When data is present, loadADPCM may overwrite any slot by id.
    byte[] b = (byte[])ResourceManager.getContent("/test/ga01/pcmdata");
    if(b != null) {
      loadADPCM(b);
    }
    
    // One default voice array shared by every preset slot. The assignments below replace it, and
    // the remaining slots keep sharing it.
    short[] emptyvoice = genvoice("0D`ooooo00005loooo?000@0000000000000o300000n_20000000000000000000000000000000000000P008P0000000P0------------");
    for(int l = 0; l < 256; l++) {
      psvoice[l] = emptyvoice;
    }
    int i = 0;
    psvoice[i++] = genvoice("08`ojooo00000loooo?000@0000000000400d200400n_2`000000000000000000000000000000000000c0Xc10000000P0FAMI PULSE75");
    psvoice[i++] = genvoice("00`oeooo00000loooo?000@0000000000400d200400n_2`000000000000000000000000000000000000c0Xc10000000P0FAMI PULSE50");
    psvoice[i++] = genvoice("0@`ooooo0000Nloooo?000@0005000000000oSB0400n_2`000000000000000000000000000000000000c0Xc10000000l0FAMI BASS");
    psvoice[i++] = genvoice("0@`ooWno00004loooo?000@0B00000000400d2002@03<30:0`800000000000000000000000000000000c0Xc10000000b0FAMI FLUTE");
    psvoice[i++] = genvoice("080DoSl^00005/5c`S4000@000000000040082002@`3o3P;0H60000000000000000000000000000000`M20`?0000000P0FAMI LEAD1");
    psvoice[i++] = genvoice("00@VQS<U00000/5c`S4000@0000000000400X200400n_2@400P04T@V0`2000000000000000000000000U20`<0000000T0FAMI LEAD2");
    psvoice[i++] = genvoice("0<0coS<K00005loooo?000@0000000000000o3002@03<30@00800000000000000000000000000000000000000000000X0FAMI BRASS");
    psvoice[i++] = genvoice("080UjS<900005/5c`S4000@0000000000400d200</0d100000000000000000000000000000000000000c0Xc10000000S0FAMI GUITAR");
    psvoice[i++] = genvoice("00`ob3oo00000l?c`S4000@0000000000400d200400n_2@400P04X0[0820D0000000000000000000000U00`<0000000P0FAMI LEAD2");
    psvoice[i++] = genvoice("000SoC^Y00002dioTK:000@0000000000000o3003X`Oo3P/00P04`0c0@30h1000000000000000000000c0Xc10000000T0FAMI POP");
    psvoice[i++] = genvoice("000RoS8000005/5c`S4000@000@E1<040000o3002<`Xd0PX00000000000000000000000000000000000c0Xc10000000X0FAMI TOM1");
    psvoice[i++] = genvoice("04PPdC>800003XXiTC:000@0000000000400P2003<`Oo3Pi00P04l`o0040h1000000000000000000000c0Xc10000000X0FAMI BRASS2");
    psvoice[i++] = genvoice("000P029<00005/5c`S4000@0000000000400d200;/`7o3`000@04l`o0`20@1000000000000000000000c0Xc10000000]0FAMI STRINGS");
    psvoice[i++] = genvoice("000_oc;000005/eo`S4000@0000000000000o300140/10Pk00000000000000000000000000000000000c0Xc10000000g0FAMI POP");
    psvoice[i++] = genvoice("000UjS<900005/5c`S4000@0000000000400d200</0d100000000000000000000000000000000000000c0Xc10000000Q0FAMI GUITAR2");
    psvoice[i++] = genvoice("080Bb3?;00000l?c`S4000@0000000000400d2002@03j30<00000`0c082000000000000000000000000U00`<0000000W0FAMI NINJA");
    psvoice[i++] = genvoice("000Xdo?b00000loooK3000@0000000000400/2003T`Oo30b00P04`0c0X20<2000000000000000000000c0Xc1000000PZ0FAMI WARS");
    psvoice[i++] = genvoice("0<PRjC>800002XXnT32000@0000000000400d2003<`Oo3@m00P00`0c0@30h1000000000000000000000c0Xc10000000X0FAMI M3");
    psvoice[i++] = genvoice("08`oj[oo00000l_njo?000@0000000000000o3003<`Oo3Pi00@04<?=0`2000000000000000000000000c0Xc10000000P0FAMI DQ");
    psvoice[i++] = genvoice("08`ojooo00000loooo?000@0000000000400dnO0:/`Pe0`000000000000000000000000000000000000c0Xc10000000P0FAMI PORTA");
    
    // i is set to a fixed starting slot before each family, so each family begins at the same
    // index however many entries precede it: 0, 20, 60, 80 and 100.
    i = 20;

    psvoice[i++] = genvoice("081O`S<@d3305T5lTa3gC0010`4000000400h10044`@b<ho00000000000000000000000000000000000c0Xc10000040b0FM PIANO");
    psvoice[i++] = genvoice("0D0O`S<@00005T5lTa3gC0P0<`4000000400h100400n_2`000000000000000000000000000000000000c0Xc10000040b0FM PIANO");
    psvoice[i++] = genvoice("0X0;oG:0d32058doUJ9j000100R_@hGE0000D2004403<Cfo00000000000000000000000000000000000c0Xc10000040d0FM E.PIANO");
    psvoice[i++] = genvoice("0DPAoc8:d300588lgU1m<0P00h0000000000o30034P9VQmo00000000000000000000000000000000000c0Xc10000040`0FM MARIMB");
    psvoice[i++] = genvoice("0DPAoC8:h300588lgUQkT0P00P2000000000o3002@@2I2`=0/300000000000000000000000000000000c0Xc10000040Z0FM BELL1");
    psvoice[i++] = genvoice("0DPAoC8:j300P@foga4mL0P00`2000000400N2003/@6I20000000000000000000000000000000000000c0Xc10000040U0FM BELL2");
    psvoice[i++] = genvoice("0D0O`S<@0`00<06lTa3000P00H3000000400h100400n_2`000000000000000000000000000000000000c0Xc10000040]0FM GUITAR");
    psvoice[i++] = genvoice("0D0SPk:bl300L`8hlH;000P001T1?LD400P[Q1002@03<3`=0h611`2c22>000000000000000000000000c0Xc10000040]0FM TRUMPET");
    psvoice[i++] = genvoice("0D0SMk:bj300BT1c8^3l00P00hk1?8K400P[Q1002@03<3`=0h600000000000000000000000000000000c0Xc1000004PY0FM BRASS");
    psvoice[i++] = genvoice("0D0SjK>bl300507e<20m00P0TQ7000000000o300400n_2`000000000000000000000000000000000000c0Xc10000040/0FM BRASS2");
    psvoice[i++] = genvoice("0D0SMk:bh300587d8R8m00P00PT0?HC400P[Q1002@03<3`=0h600000000000000000000000000000000c0Xc10000040f0FM HORN");
    psvoice[i++] = genvoice("0D0SoS<bf3005d1c`c6m00P0@97000000000o3E024P5VQ]kM3000000000000000000000000000000000c0Xc10000040]0FM ALAL");
    psvoice[i++] = genvoice("0D0Sdj:b`30058;]8:7000P00h@1?XC400@FZ0002@03<3`<U^710HoI8o?000000000000000000000000c0Xc10000040g0FM FLUTE");
    psvoice[i++] = genvoice("0D0S`k:b000058[d8:7m00P0Bd100XC400@FZ0003H03<3P40De00HPI0P:091000000000000000000000c0Xc1000004@`0FM FLUTE2");
    psvoice[i++] = genvoice("0D`NDS<Sl300LT9jZc<m<0P0J@3000000000o300400n_2`000000000000000000000000000000000000c0Xc1000004P]0FM CL");
    psvoice[i++] = genvoice("0D0eo[j_dC?05`hok]7hd3P00X9000000000o300400n_2`000000000000000000000000000000000000c0Xc1000000`o0FM BASS1");
    psvoice[i++] = genvoice("0DP7oc:Sf3005h6cIQ3i00P0>88000000000o30030`3oc8g00000000000000000000000000000000000c0Xc10000000e0FM BASS2");
    psvoice[i++] = genvoice("0D0IoS<gd300<8ho^mSnd3P0h880000000008300400n_2`000000000000000000000000000000000000c0Xc10000000b0FM E.BASS");
    psvoice[i++] = genvoice("0`PAoK>I/300L8fog96jC0P0004000000400<20070@jJ2`a00000000000000000000000000000000000c0Xc10000000e0FM B.BASS");
    psvoice[i++] = genvoice("04RKoSLHj3005`ho`30gR0P06P3000000400<2003407<Olo00000000000000000000000000000000000c0Xc10000000j0FM SLAP");
    psvoice[i++] = genvoice("0D0S`c=`l300Lh>o@1>k00P0<B60000004008CF02003<3P;0@100000000000000000000000000000000c0Xc10000000V0FM LEAD1");
    psvoice[i++] = genvoice("0D0LVS/ib300J08dd28lC0P0005000000400o300000n_2`000000000000000000000000000000000000c0Xc10000000S0FM LEAD2");
    psvoice[i++] = genvoice("081LVS/idc00N@6`dBVi00P00P4000000400og50000n_2`000000000000000000000000000000000000c0Xc1000000PT0FM LEAD3");
    psvoice[i++] = genvoice("0D0SoS<b`3005@3c`C8l00P00/7000000000o300400n_2`000000000000000000000000000000000000c0Xc10000000X0FM ORGAN");
    psvoice[i++] = genvoice("0D0ITS<gd300508a^1Rn00P00l?000000400o300400n_2`000000000000000000000000000000000000c0Xc10000000Y0FM SYNTH");
    psvoice[i++] = genvoice("002Sjf<gb?10<l_i08[i<001Db4000000000P2002@03<3`=0P70000000000000000000000000000000@F44A5000004PY0FM STRINGS");
    psvoice[i++] = genvoice("0D0AocW:`300588ldU1kV0P00h1000000000o30034`4chjoT1000000000000000000000000000000000c0Xc10000040S0FM VIBRA");
    psvoice[i++] = genvoice("0DP_<S/_bc005TYlDR<kd3P0082000000000o300400n_2`000000000000000000000000000000000000c0Xc1000004@`0FM OBOE");
    psvoice[i++] = genvoice("0D@gXk:Vl300L`8llH;000P0T1T2?L4500P[Q1002@03<3`=0h611`1c2Z?000000000000000000000000c0Xc10000040_0FM TRUMPET");
    psvoice[i++] = genvoice("0DP_ZS/_bc00LTimDR<kd3P0D46000000000o300400n_2`000000000000000000000000000000000000c0Xc10000040Z0FM SAX");
    psvoice[i++] = genvoice("0DPAVS<U`c00508bdJ4mk3P00@40000004007300000n_2`000000000000000000000000000000000000c0Xc10000000S0FM LEAD4");
    psvoice[i++] = genvoice("0D0LVS/id330NX4`dBRj00P060600000040002003<0g>30800000000000000000000000000000000000c0Xc1000000PT0FM SYNC");
    psvoice[i++] = genvoice("0D0DoS<:d30050ho^YIk@0P00`;000000000o300400n_2`000000000000000000000000000000000000c0Xc10000040Z0FM STEEL");
    psvoice[i++] = genvoice("0D0DoC9:jc005hao0l?fC0P00`=000000000o300400n_2`000000000000000000000000000000000000D0XC70000040V0FM HCORD");
    psvoice[i++] = genvoice("0D0DoS<:d300Y0ho^mGk@0P00P4000000000o300400n_2`000000000000000000000000000000000000S0X3c0000040Z0FM ORGAN2");
    i = 60;
    psvoice[i++] = genvoice("0l0RooGF00007/gokR4000@0DX6000000400P20020`4c0@H04600000000000000000000000000000000c0Xc10000000b0SC LEAD");
    psvoice[i++] = genvoice("0H0UooGV000068Z[kZ6000@0HP7000000400b2002@@2I20?0P700000000000000000000000000000000c0Xc10000000]0SC LEAD2");
    psvoice[i++] = genvoice("0l0]oCiN0@?05@9cDZ:0d3@05@6000000400n200400n_2`000000000000000000000000000000000000c0Xc1000000`o0SC BASS1");
    psvoice[i++] = genvoice("0L1NoCYW0@?05@9cDZ:0d3@06@6000000400N200400n_2`000000000000000000000000000000000000c0Xc1000000`o0SC BASS2");
    psvoice[i++] = genvoice("0P0P8k;P0000508g`380d3@0001000000400<2002@`4c00@00800000000000000000000000000000000c0Xc10000000c0SC aaa");
    psvoice[i++] = genvoice("0<aPj3JE0000C0YnPV5000@0D02000000000d200400n_2`000000000000000000000000000000000000c0Xc10000000g0SC GUITAR1");
    psvoice[i++] = genvoice("04a^^kZ/00005/5c`S4000@1D00000000000o3002@@2I2P700000000000000000000000000000000000c0Xc10000000V0SC WIND");
    psvoice[i++] = genvoice("0@QEoS640000?HeoX11000@0Jd5000000000o300400n_2`000000000000000000000000000000000000c0Xc1000000@`0SC BELL");
    psvoice[i++] = genvoice("0d1N8C;b0000MP7bdR<000@0BL7000000000o3002@@2I20P0X000000000000000000000000000000000c0Xc1000000@`0SC STRINGS");
    psvoice[i++] = genvoice("0/1ULK9X000068:lk><000@0@08000000400H2002@@2I20?08300000000000000000000000000000000c0Xc10000000]0SC LEAD3");
    psvoice[i++] = genvoice("0T1Coc840000D0eo<210<0@0DL3000000000L300400n_2`000000000000000000000000000000000000c0Xc10000000d0SC BELL2");
    psvoice[i++] = genvoice("0D1No3:D0000EPgoP25000@0<08000000400V300400n_2`000000000000000000000000000000000000c0Xc10000000X0SC KATOKEN");
    psvoice[i++] = genvoice("0H0U^c]Z000068Z[kZ6000@0000000000400d2002@@2I20?0PW01TAVVS?000000000000000000000000c0Xc10000000[0SC BRASS");
    psvoice[i++] = genvoice("0PPKoc8500008hfo<B1000@0>h7000000400n200400n_2`000000000000000000000000000000000000c0Xc10000000]0SC BELL3");
    psvoice[i++] = genvoice("0X1]jkKV0@?0F@9gnZ:0d3@00H6000000400n200400n_2`000000000000000000000000000000000000c0Xc1000000`o0SC BASS3");
    psvoice[i++] = genvoice("0P0IjS<:00008@Vn8S2000@0D02000000400P20020`4c00@00800000000000000000000000000000000c0Xc10000000c0SC aaa");
    psvoice[i++] = genvoice("0L1Ro3:500006Pho<B1000@00000000004PFh100400n_2`000000000000000000000000000000000000c0Xc10000000g0SC PICK");
    psvoice[i++] = genvoice("0hP_o3_P0000>h[n`;8000@0>X5000000000o300400n_2`000000000000000000000000000000000000c0Xc1000000`o0SC ORGAN");
    psvoice[i++] = genvoice("0H0RoCKF00000/gokR4000@0000000000000L30020`4c0@H04600000000000000000000000000000000c0Xc10000000]0SC SAW");
    psvoice[i++] = genvoice("0T1SoS<b0000Fhjo`g90d3@0Bd5000000000o3002@`4c0`?00000000000000000000000000000000000c0Xc1000000@`0------------");
    i = 80;
    psvoice[i++] = genvoice("0laNog9]0000O/goDJ;000@0000000`o040XD00074`0c`ho0`C4;HCI000000000000000000000000000c0Xc1000000`o0AN SYNTH1");
    psvoice[i++] = genvoice("0<aNog9]0000>/goDJ;000@0I@6000`o04@Y600074P9VA4N0`e1;<a<000000000000000000000000000c0Xc1000000`o0AN SWEEP1");
    psvoice[i++] = genvoice("000io3nN00007@noP_7000@0800000`o04`?2hK074P9VYho00`1;<R<00000000000000000000000000P<00050000000]0AN SQBASS");
    psvoice[i++] = genvoice("0H0eVCKg0000R0eod2=000@0FP700000040TVhB070@2I:;c^9g1;TCV000000000000000000000000000S5L3DE90Db10P0AN BRASS1");
    psvoice[i++] = genvoice("0laNog9]00000/goDJ;0d3@00@6000`o040ND00074`0cTio0<C4;HCI000000000000000000000000000c0Xc1000000`o0AN BASS1");
    psvoice[i++] = genvoice("0T1SoS<b0000Fhjo`g90d3@0Bd5000000000o3002@`4c0`?00000000000000000000000000000000000c0Xc1000000@`0------------");
    psvoice[i++] = genvoice("0l1S3gEh00005/5c`S4000@1Z1=0000004@GR00074`DbDEGI2900000000000000000000000000000000c0Xc1000000@g0AN SYNTH");
    psvoice[i++] = genvoice("00PFV3:X0000BXUiP2:070@0B0800000040]@10074@>Ij6S^2`140O00P0000000000000000000000000I205P0000000l0AN 7TH");
    psvoice[i++] = genvoice("0L1Wok=Z0000<@ho`K20>0@1<Z:0000004PKN0007/P=U10000000000000000000000000000000000000c0Xc10000000`0AN LEAD");
    psvoice[i++] = genvoice("0l1fo3n`000004noP?<000@0000000`o08Pi<hK074P1VYho00`1;HFI00000000000000000000000000P<0005000000`o0AN 303");
    psvoice[i++] = genvoice("0d0SoS<b`300Fhjo`g90d3`00f5000000000o3002@`4c0`?00000000000000000000000000000000000c0Xc10000000]0AN ORGAN");
    psvoice[i++] = genvoice("0XaaoKnP0T205Tno0h2000`04haoOl700400B10044P9VUno00@030H000000000000000000000000000020XCE000000`o0RHODES TEST");
    psvoice[i++] = genvoice("0l1?DFj_0000O0EX_2=000@1F@60000004PIXhB0740;<Oc>^9700000000000000000000000000000000B1P8dE9PLb10Z0AN PAD");
    psvoice[i++] = genvoice("0H`ooooo00005loooo?000@0000000000@00D980000n_20000000000000000000000000000000000000P008P0000000P0AN SAW");
    psvoice[i++] = genvoice("042?DFj_0000O0EX_2=000@1F@600000040DXhB074`3oO3D^9700000000000000000000000000000000B0P8dE9PLb10Z0AN PAD2");
    psvoice[i++] = genvoice("0dQF[c=X0000MXejL3:0g3@0B@600000040b^00074`?ok8K7_S04lao0l3022000000000000000000000I005P000000`o0AN 9TH");
    psvoice[i++] = genvoice("0`0SoS<b`300<hjo`g90d3`00f5000000400P2002@`4c0`?00000000000000000000000000000000000c0Xc10000000]0AN BASS");
    i = 100;
    psvoice[i++] = genvoice("003CjC:Cf3000loooo?000@0000000000400^00074@BI2fo0P400000000000000000000000000000000c0Xc1000000`o0PIANO");
    psvoice[i++] = genvoice("04SKX3;g/300ah6j`b=k00@0000000000000^00070@BI2fo0P400000000000000000000000000000000c0Xc1000000`o0STRINGS");
    psvoice[i++] = genvoice("08SKo3;@/300bhfo`24k00@0000000000400810074@BI2fo0P400000000000000000000000000000000c0Xc1000000`o0STEAL DRUM");
    psvoice[i++] = genvoice("0<S<o3;@/300c8co`24k00@0000000000000810074@BI2fo0P400000000000000000000000000000000c0Xc1000000`o0TIMPANI");
    psvoice[i++] = genvoice("0Hcoo3fod300flooPm?m00@0000000000400810074@FH^co0<300000000000000000000000000000000C0dAF000000`o0PICK");
    psvoice[i++] = genvoice("0DS]oS<X/300eHko83:k00@0000000000400@10074P=UUeo0T50000000000000000000000000000000@40dQI000000`o0WOOD BASS");
    psvoice[i++] = genvoice("0X3@o38b`300j0do0R<l00@0000000000400810074@FH^co0<30000000000000000000000000000000@40dQI000000`o0ORC HIT");
    
    // Cloning gives each working slot its own array. This matters because the unassigned preset
    // slots all share emptyvoice, and editing voice[l] would otherwise change every one of them.
    for(int l = 0; l < 256; l++) {
      voice[l] = psvoice[l].clone();
    }
   
    // One default kit shared by all drum preset slots until replaced. Kits are numbered from 0
    // through i, and slot 255 is set directly.
    short[] emptydr = gendrumset("o34P020800000l?D0280P00000`oh18P0H=00000oo7P020800000l?J0280f00000`oY1HK0/200000oC8P020800000lOQ0280P0000000000b000000000000000000000000000000000000000000000000000000 ------------");
    for(int l = 0; l < 256; l++) {
      psdrvoice[l] = emptydr;
    }
    i = 0;
    psdrvoice[i++] = gendrumset("o3dOo10000000l?D0280000000`ohAmO@0000000oo7eo11000000l?J=m70000000`oY=BE03000000oC8P020000000loQ028000000000000b000000000000000000000000000000000000000000000000000000STANDARD KIT");
    psdrvoice[i++] = gendrumset("00@S06P;X4`kL00D0280P8C0<k00h18P00Z<1P_70l7P020Xb4`1410J0280PZA08:20T1HK03Z61PX5oC8P020800000lOQ0280P0000000000b000000000000000000000000000000000000000000000000000000FAMI KIT1");
    psdrvoice[i++] = gendrumset("00@S06P;b4PCA00D0280PlC0XP00h18P00Z61Ph;0l7P020XJ40RU00J0280PZA08:20T1HK03Z61PX5oC8P020800000lOQ0280P0000000000b000000000000000000000000000000000000000000000000000000FAMI KIT2");
    psdrvoice[i++] = gendrumset("8SDS0RRZX4`kL8MH0288P8C0<k00`18P@0ZF1lO20l7P021XZ4`eI00J0284PZA08:20T1HK@2JG1@R;oG7PC22000000lOM0^7800000000000bN00l1loo0000000000000000000000000000000000000000000000FAMI KIT3");
    psdrvoice[i++] = gendrumset("oO4P020800000h[F0280P8a3f2`om18P@0000000o;8P021000000l?I0^800o?060`o;2HK01000000oG8P020800000loQ028PP0000000000b000000000000000000000000000000000000000000000000^50B00TECHNO KIT1");
    psdrvoice[i++] = gendrumset("o74P0200RX`30l_D0280000000`oim;P@0000000o38^021000000l?E0280000000`oK2HK03000000n6g_020800000hKLoX60P0000000000b000000000000000000000000000000000000000000000000000000GARAGE KIT1");
    psdrvoice[i++] = gendrumset("o;4Po100R0`30loF02800hA0[3`okm;P@0000000o[7^021000000l?TolG2000000`oI2hO01000000n>g_020800000hkLoX60P0000000000b000000000000000000000000000000000000000000051`3R000000GARAGE KIT2");
    psdrvoice[i++] = gendrumset("ok4P0208A403IloH0F50PhB0d00Sn1hO00@73d00og5P020800000l?C0280000000`o?2HK03000000oC7P020800000l?M0f60P0000000000b000000000000000000000000000000000000000000000000000000FM KIT");
    psdrvoice[i++] = gendrumset("ok4P0200@4P3Il_H028000000000c18P0H]:1h@70l7P0208R40=?loU0280000000`oH2HK03000000o77PK22000000lOL028800000000000bC403<Smo0000000000000000000000000000000000000000000000FAMI KIT4");
    psdrvoice[i++] = gendrumset("oG4P0f0Q00000loD0280000000`ola5P@0000000L7HC0V1S00000lOGon70000000`o6:nO03000000og8>020000000loTE57000000000000b000000000000000000000000000000000000000000000000000000DnB KIT1");
    psdrvoice[i++] = gendrumset("oS4P020000000lOF02800000`2`ol18P@0000000o78Po]1Q00000l_Uhn700l?060`oJ^iO01000000ok6lo10000000l_KY75000000000000b000000000000000000000000000000000000000000000000000000ELECTRO KIT1");
    psdrvoice[i++] = gendrumset("o[4P0f0Q00000lOI0280000000`oma5P@0000000L;HC0V1S00000lOFom70000000`o5:nO03000000o[9>020000000lOVE57000000000000b000000000000000000000000000000000000000000000000000000MINIMAL KIT");
    psdrvoice[i++] = gendrumset("o?dOo10000000lOD0280000000`ojAmO@0000000oo7eo11000000l?J=m70000000`oY=BE03000000oS8P020000000loQ028000000000000b000000000000000000000000000000000000000000000000000000ROCK KIT");
    psdrvoice[i++] = gendrumset("oC4P0ZPRI9AR<n_G0282VnS1hJbohaES@0000000L_8G0V1S00000X?Wom70a100000T4BiO03000000oofO0b0WZ8`^8m?Gom7000000000000bS4`ddDjo0000000000000000000000000000000000000000000000DnB KIT2");
    psdrvoice[255] = gendrumset("oo9P020000000l_T0280P00000`oh18P0H=00000oo7P020800000l?J0280f00000`oY1HK0o?00000oC8P020800000lOQ0280P0000000000b000000000000000000000000000000000000000000000000000000CLICK");

    // Same per-slot cloning as for voices, so the shared default kit is never edited through
    // drvoice.
    for(int l = 0; l < 256; l++) {
      drvoice[l] = psdrvoice[l].clone();
    }

    // Sequences are written in MML and parsed by genarp. Strings starting with '*' loop from the
    // first event, and the rest are one-shot.
    arp[1] = genarp("UPDOWN", "*c>c");
    arp[2] = genarp("VIBE", "*cc+");
    arp[3] = genarp("BRASS", "L4ccccc<b-a-gfe-dcr");
    arp[4] = genarp("BRASS", "L8c<ger");
    arp[5] = genarp("ARP7", "L12*ce-g-a>c<ag-e-");
    arp[6] = genarp("ARP7", "L6*ce-g-a>c<ag-e-");
    arp[7] = genarp("ARP7", "L6*ceg>c<g>ceg>c<g");
    arp[8] = genarp("ARP2", "*cge>c");
    arp[9] = genarp("ARP11", "L12*cea>cea>c");
    arp[10] = genarp("ARP11", "L6*cea>cea>c");
    arp[11] = genarp("BRASS", "L18cdc<a>cd");
    arp[12] = genarp("BRASS", "L24*C>C<B>CEC<B>C");
    arp[13] = genarp("BRASS", "L12*c>c<b>cec<b>c");
    arp[14] = genarp("BRASS", "L24*CE>EC");
    arp[15] = genarp("BRASS", "L12*ce>ec");
    arp[16] = genarp("ARP10", "L8<b>c");
    arp[17] = genarp("ARP7", "L8cfg+>cfg+b");
    arp[18] = genarp("ARP8", "L6CC+DD+EFF+GG+AA+B>CC+DD+EFF+GG+AA+B>Cc");
    arp[19] = genarp("ARP8", "L12CC+DD+EFF+GG+AA+B>CC+DD+EFF+GG+AA+B>Cc");
    arp[20] = genarp("ARP8", "L6C<BA+AG+GF+FED+DC+C<BA+AG+GF+FED+DC+Cc");
    arp[21] = genarp("ARP8", "L12C<BA+AG+GF+FED+DC+C<BA+AG+GF+FED+DC+Cc");
    arp[23] = genarp("CHOP", "L12cr");
    arp[24] = genarp("32", "L12*YX");
    arp[25] = genarp("32LG", "L12*yx");
    arp[26] = genarp("16/3", "L16*ZYX");
    arp[27] = genarp("16/3", "L16*zyx");
    arp[28] = genarp("8/3", "L32*ZYX");
    arp[29] = genarp("8/3LG", "L32*zyx");
    arp[30] = genarp("4/3", "L64*ZYX");
    arp[31] = genarp("4/3LG", "L64*zyx");
    arp[32] = genarp("32", "L12YX");
    arp[33] = genarp("32LG", "L12yx");
    arp[34] = genarp("16/3", "L16ZYX");
    arp[35] = genarp("16/3", "L16zyx");
    arp[36] = genarp("8/3", "L32ZYX");
    arp[37] = genarp("8/3LG", "L32zyx");
    arp[38] = genarp("4/3", "L64ZYX");
    arp[39] = genarp("4/3LG", "L64zyx");
  }
  /**
   * Reads back-to-back records until the array is used up and stores each as a Wave.PCM in
   * wav[id], replacing whatever was there. Fields are big-endian; loop points and length take 3
   * bytes each, so they go up to 16777215. The array has to end on a record boundary, since a
   * partial header would be read past its end.
   */
  public static void loadADPCM(byte[] b) {
    // each record: id, freq/10 (2 bytes), loopstart, loopend, length (3 bytes each), then ADPCM data
    for(int l = 0; l < b.length;) {
      int id   = (b[l]&255);
      // The frequency is stored divided by 10: bytes 0x11 0x3A give 4410·10 = 44100.
      int freq = (((b[l+1]&255)<<8)|(b[l+2]&255))*10;
      int loopstart = ((b[l+3]&255)<<16)|((b[l+4]&255)<<8)|(b[l+5]&255);
      int loopend   = ((b[l+6]&255)<<16)|((b[l+7]&255)<<8)|(b[l+8]&255);
      int len  = ((b[l+9]&255)<<16)|((b[l+10]&255)<<8)|(b[l+11]&255);
      short[] data = ADPCM.toLinearPCM(b, l+12, len);
      // Skips the 12-byte header plus len payload bytes to reach the next record.
      l += len+12;
      Wave.PCM pcm = new Wave.PCM();
      pcm.loopstart = loopstart;
      // A stored loop end of 0 marks a one-shot sample. Its loop end then comes from the decoded
      // sample count, data.length, not from len.
      if(loopend==0) {
        pcm.loopend   = data.length;
        pcm.oneshot   = true;
      } else {
        pcm.loopend   = loopend;
      }
      pcm.freq      = freq;
      // Every loaded sample starts at base pitch 48; the piano slots are adjusted after the loop.
      pcm.basepitch = 48;
      pcm.wav = data;

      wav[id] = pcm;
    }
    // This step expects slots 49, 55, 56 and 57 to hold Wave.PCM entries, which in practice means
    // the resource supplied those ids.
    Wave.PCM piano2 = (Wave.PCM)wav[55];
    Wave.PCM piano4 = (Wave.PCM)wav[56].clone();
    // piano2 is the slot-55 object itself, so setting its base pitch also retunes wav[55]. piano4
    // and piano6 come from clone() and are taken before wav[57] is retuned to 72.
    Wave.PCM piano6 = (Wave.PCM)wav[57].clone();
    ((Wave.PCM)wav[57]).basepitch = 60+12;
    piano2.basepitch = 24;
    piano4.basepitch = 24;
    piano6.basepitch = 24;
    ((Wave.PCM)wav[49]).basepitch = 60;
    // Slot 48 becomes a Wave.MipMapPCM over the three piano samples, with mipbase and mipd both
    // 24.
    wav[48] = compositPCM(new Wave.PCM[]{piano2, piano4, piano6}, 24, 24);
  }
  /**
   * Groups existing PCM entries as the levels of a Wave.MipMapPCM without resampling them. The
   * array p is stored as given.
   */
  static Wave compositPCM(Wave.PCM[] p, float bp, float bd) {
    Wave.MipMapPCM mp = new Wave.MipMapPCM();
    mp.pcm        = p;
    mp.mipbase    = bp;
    mp.mipd       = bd;
    return mp;
  }
  // a voice string is 97 packed 6-bit characters followed by the voice name
  public static short[] genvoice(String vstr) {
    // fromBinHex turns the 97 characters into 73 bytes, and the first 72 of them become the 36
    // shorts. A '/' in the string is read as '\\', which is value 44 in the alphabet that starts
    // at '0'.
    byte[] b = fromBinHex(vstr.substring(0,97).replace('/','\\'));
    String vname = vstr.substring(97).trim();
    short[]s = new short[36+vname.length()];
    // High byte first: shifting keeps the high byte's sign, and the low byte is masked against
    // sign extension, so bytes 0x12 and 0x80 give 0x1280.
    for(int l = 0; l < 36; l++)
      s[l] = (short)((b[l*2]<<8)|(b[l*2+1]&255));
    for(int l = 0; l < vname.length(); l++)
      s[l+36] = (short)(vname.charAt(l));
    return s;
  }
  /**
   * Inverse of genvoice. The 36 shorts become 72 bytes, getBinHex turns them into 97 characters,
   * and the name is appended. The final replace maps every '\\' back to '/', in the name as well.
   */
  public static String voicestr(short[]s) {
    byte[] b = getBytes(s, 36);
    String vs = getBinHex(b);
    StringBuffer sb = new StringBuffer(vs);
    for(int j = 36; j < s.length; j++)
      sb.append((char)s[j]);
    return sb.toString().replace('\\', '/');
  }
   /**
    * Encodes a drum kit the same way from 62 shorts: 124 bytes give 166 encoded characters,
    * followed by the name.
    */
   public static String drvoicestr(short[]s) {
    byte[] b = getBytes(s, 62);
    String vs = getBinHex(b);
    StringBuffer sb = new StringBuffer(vs);
    for(int j = 62; j < s.length; j++)
      sb.append((char)s[j]);
    return sb.toString();
  }
  // unpacks characters holding 6 bits each (offset from '0') into bytes, LSB first
  public static byte[] fromBinHex(String s) {
    // (6n+7)/8 rounds the bit count up to whole bytes, so 97 characters give 73 bytes.
    byte[] b = new byte[(s.length()*6+7)/8];
    int curs = 0, bidx=0;
    // curs is the next free bit in b[bidx]. When curs is below 3 the six bits fit in the current
    // byte. Otherwise the low 8-curs bits go here, the rest start the next byte, and curs becomes
    // (curs+6)&7. Example: a value at curs 6 fills bits 6..7 of one byte and bits 0..3 of the
    // next, leaving curs at 4.
    for(int idx = 0; idx < s.length(); idx++) {
      // Characters are expected in '0'..'o', so that each value is 0..63.
      int i0 = (s.charAt(idx)-'0');
      if(curs>=3) {
        b[bidx] |= (byte)(i0<<curs);
        int ls = 8-curs; curs = (curs+6)&7;
        // At the last byte the high bits that would spill over are discarded rather than written
        // past the array.
        if(bidx<b.length-1) bidx++; else continue;
        b[bidx] = (byte)(i0>>>ls);
        
      } else {
        b[bidx] |= (byte)(i0<<curs);
        curs += 6;
      }
    }
    return b;
  }
  /**
   * Inverse of fromBinHex, six bits per character, least significant first. Every three bytes give
   * four characters. The loop stops only after reading the last byte with curs at 3 or more, which
   * adds one final character, so 72 bytes give 97 characters, the last being '0'. b must not be
   * empty.
   */
  public static String getBinHex(byte[] b) {
    StringBuffer sb = new StringBuffer(b.length*8/6);
    int idx = 0, curs = 0;
    int i;
    OUT:for(;;) {
      if(curs>=3) {
        // curs can be 8 here, which reads nothing from this byte, so the character comes entirely
        // from the low six bits of the next byte.
        i = (b[idx]&255)>>>curs;
        if(idx<b.length-1) {
          int rs = 8-curs; curs = (curs+6)&7;
          idx++;
          i |= (b[idx]&((1<<curs)-1))<<rs;
          sb.append((char)('0'+i));
        } else {
          sb.append((char)('0'+i));
          break OUT;
        }
      } else {
        // With curs below 3 all six bits lie inside this byte, so one mask and shift yields the
        // character.
        i = (b[idx]&((1<<(curs+6))-1))>>>curs;
        curs += 6;
        sb.append((char)('0'+i));
      }
    }
    return sb.toString();
  }
  /**
   * Splits the first len shorts into 2·len bytes, high byte first. s must hold at least len
   * entries.
   */
  public static byte[] getBytes(short[]s, int len) {
    byte[] b = new byte[len*2];
    for(int l = 0; l < len; l++) {
      b[l*2] = (byte)(s[l]>>>8);
      b[l*2+1] = (byte)s[l];
    }
    return b;
  }

/**
 * Drum-kit counterpart of genvoice. Decoding 167 characters yields 126 bytes, of which the first
 * 124 become 62 shorts. The trimmed name taken from index 166 follows, one short per character.
 */
public static short[] gendrumset(String vstr) {
byte[] b = fromBinHex(vstr.substring(0,167).replace('/','\\'));
String vname = vstr.substring(166).trim();
short[]s = new short[62+vname.length()];
for(int l = 0; l < 62; l++)
  s[l] = (short)((b[l*2]<<8)|(b[l*2+1]&255));
for(int l = 0; l < vname.length(); l++)
  s[l+62] = (short)(vname.charAt(l));
return s;
}

  /**
   * Parses a compact MML arpeggio into ArpSequence step data, one int per note, rest or X/Y/Z
   * event. The low byte holds the note or a fixed code, bit 16 the legato flag and bit 17 a rest.
   * '*' marks the loop start and makes the sequence repeat; without it the sequence stays
   * one-shot. The data array holds at most 256 events.
   */
  public static ArpSequence genarp(String name, String mml) {
    // The octave starts at 4, so a plain c is note 0. The volume starts at 16, so v = 16·16-256 =
    // 0 and by default the volume adds nothing to the low byte.
    int O = 4, V = 16;
    int[] data = new int[256];
    int curs = 0;
    int i, note = 0;
    ArpSequence a = new ArpSequence();
    a.notelen     = 12;
    a.oneshot     = true;
    boolean legato;
    for(int l = 0; l < mml.length(); l++) {
      char c = mml.charAt(l);
      switch(c) {
        case '*':
          a.loopstart   = curs;
          a.oneshot     = false;
          break;
        case '<':
          O--;
          break;
        case '>':
          O++;
          break;
        case 'R': case 'r':
          // A rest repeats the previous note value with bit 17 set; before any note it uses 0.
          data[curs++] = (note&255) | ((1)<<17);
          break;
        case 'O': case 'o':
          // mmlval's high bits give the index to resume from, and the for loop's l++ then steps
          // past the number.
          i = mmlval(mml, l+1);
          O = (short)(i);
          l = i>>>16;
          break;
        case 'V': case 'v':
          i = mmlval(mml, l+1);
          V = (short)(i);
          l = i>>>16;
          break;
        case 'L': case 'l':
          i = mmlval(mml, l+1);
          a.notelen = (short)(i);
          l = i>>>16;
          break;
        case 'X': case 'x':
          // X stores only the volume byte, which is 0 at the default V of 16. Lower-case x sets
          // the legato bit.
          int v = V*16-256;
          data[curs++] = (v&(255)) | ((c=='x'?1:0)<<16);
          break;
        case 'Y': case 'y':
          v = V*16-256;
          // Y and Z put the fixed codes 0x80 and 0x81 in the low byte, OR'ed with the volume byte.
          // Lower-case letters set bit 16.
          data[curs++] = 0x80 | (v&(255)) | ((c=='y'?1:0)<<16);
          break;
        case 'Z': case 'z':
          v = V*16-256;
          data[curs++] = 0x81 | (v&(255)) | ((c=='z'?1:0)<<16);
          break;
        default:
          if((c>='a'&&c<='g') || (c>='A'&&c<='G')) {
            // lower-case note letters are played legato
            legato = (c >= 'a' && c <= 'g');
            // note = semitone + 12·octave - 48. 'e' at octave 4 gives 4, and "<b" at octave 3
            // gives 11+36-48 = -1, which the & 255 mask stores as 255.
            note = (noteval[legato?c-'a':c-'A']+O*12)-48;
            if(l < mml.length()-1) {
              // A following '#' or '+' raises the note by a semitone and '-' lowers it, and l++
              // consumes the sign, so "e-" gives 3.
              switch(mml.charAt(l+1)) {
                case '#':case '+':
                note++; l++; break;
                case '-':
                note--; l++; break;
              }
            }
            v = V*16-256;
            data[curs++] = (note&255) | (v&(255)) | ((legato?1:0)<<16);
          }
          break;
      }
    }
    a.name        = name;
    // loopend is the number of events written. For example, "L12*ce-g-" gives notelen 12,
    // loopstart 0, loopend 3 and the notes 0, 3 and 6.
    a.loopend     = curs;
    a.data        = data;
    return a;
  }
  // returns the parsed number in the low 16 bits and the index of its last digit in the high bits
  static int mmlval(String s, int offs) {
    int v = 0;
    while(offs < s.length()) {
      char c = s.charAt(offs++);
      if(c<'0'||c>'9') break;
      v = v*10+(c-'0');
    }
    return (v&0xFFFF)|((offs-2)<<16);
  }
}
