/*
 * Builds packed data for the synthesizer. getWave wraps a short sample array as a Wave.PCM that
 * loops over the whole array. Voice is a fluent builder whose setters each return this, collecting
 * oscillator, synthesis, noise, filter, gride, four modulator and two effect settings. getData
 * then packs those settings into a short register array, mostly as two 8-bit fields per short.
 * Track only declares fields.
 */
package raldelin.ksg;

import java.io.ByteArrayOutputStream;

public class KSGBuilder {
    /**
     * Sets the loop to span 0..s.length, so the whole array repeats; the base pitch comes from
     * Wave.getBasePitch applied to the sample count.
     */
    public static Wave getWave(short[] s) {
        Wave.PCM pcm = new Wave.PCM();
        pcm.wav = s;
        pcm.basepitch = (float) Wave.getBasePitch(s.length);
        pcm.loopstart = 0;
        pcm.loopend = 0;
        pcm.loopend = s.length;
        return pcm;
    }

    public static class PCM {

    }

    /**
     * Fields are ints, but getData keeps only the low 8 bits of each, except the mamount fields,
     * which keep 16 bits.
     */
    public static class Voice {
        int wav1;
        int a1;
        int d1;
        int s1;
        int r1;
        int trns1;
        int tune1;
        int wav2;
        int a2;
        int d2;
        int s2;
        int r2;
        int trns2;
        int tune2;
        int smode;
        int sp1;
        int sp2;
        int nbits;
        int nlevel;
        int ncolor;
        int ndecay;
        int ftype;
        int fcutoff;
        int fresonance;
        int gtype;
        int gdepth;
        int mtype1;
        int mdest1;
        int mamount1;
        int ma1;
        int mb1;
        int mc1;
        int md1;
        int mtype2;
        int mdest2;
        int mamount2;
        int ma2;
        int mb2;
        int mc2;
        int md2;
        int mtype3;
        int mdest3;
        int mamount3;
        int ma3;
        int mb3;
        int mc3;
        int md3;
        int mtype4;
        int mdest4;
        int mamount4;
        int ma4;
        int mb4;
        int mc4;
        int md4;
        int etype1;
        int elevel1;
        int ep11;
        int ep12;
        int etype2;
        int elevel2;
        int ep21;
        int ep22;

        public Voice osc1(int wav, int a, int d, int s, int r, int trns, int tune) {
            wav1 = wav;
            a1 = a;
            d1 = d;
            s1 = s;
            r1 = r;
            trns1 = trns;
            tune1 = tune;
            return this;
        }

        public Voice osc2(int wav, int a, int d, int s, int r, int trns, int tune) {
            wav2 = wav;
            a2 = a;
            d2 = d;
            s2 = s;
            r2 = r;
            trns2 = trns;
            tune2 = tune;
            return this;
        }

        public Voice synthesis(int mode, int p1, int p2) {
            smode = mode;
            sp1 = p1;
            sp2 = p2;
            return this;
        }

        public Voice noise(int bits, int level, int color, int decay) {
            nbits = bits;
            nlevel = level;
            ncolor = color;
            ndecay = decay;
            return this;
        }

        public Voice vcf(int type, int cutoff, int resonance) {
            ftype = type;
            fcutoff = cutoff;
            fresonance = resonance;
            return this;
        }

        public Voice gride(int type, int depth) {
            gtype = type;
            gdepth = depth;
            return this;
        }

        /**
         * amount is scaled by Short.MAX_VALUE and truncated: 1.0 gives 32767 and 0.5 gives 16383.
         * Beyond ±1 the later short cast wraps; for example, 1.5 gives 49150, stored as -16386.
         */
        public Voice mod1(int type, int dest, float amount, int a, int b, int c, int d) {
            mtype1 = type;
            mdest1 = dest;
            mamount1 = (int) (amount * Short.MAX_VALUE);
            ma1 = a;
            mb1 = b;
            mc1 = c;
            md1 = d;
            return this;
        }

        public Voice mod2(int type, int dest, float amount, int a, int b, int c, int d) {
            mtype2 = type;
            mdest2 = dest;
            mamount2 = (int) (amount * Short.MAX_VALUE);
            ma2 = a;
            mb2 = b;
            mc2 = c;
            md2 = d;
            return this;
        }

        public Voice mod3(int type, int dest, float amount, int a, int b, int c, int d) {
            mtype3 = type;
            mdest3 = dest;
            mamount3 = (int) (amount * Short.MAX_VALUE);
            ma3 = a;
            mb3 = b;
            mc3 = c;
            md3 = d;
            return this;
        }

        public Voice mod4(int type, int dest, float amount, int a, int b, int c, int d) {
            mtype4 = type;
            mdest4 = dest;
            mamount4 = (int) (amount * Short.MAX_VALUE);
            ma4 = a;
            mb4 = b;
            mc4 = c;
            md4 = d;
            return this;
        }

        public Voice efx1(int type, int level, int p1, int p2) {
            etype1 = type;
            elevel1 = level;
            ep11 = p1;
            ep12 = p2;
            return this;
        }

        public Voice efx2(int type, int level, int p1, int p2) {
            etype2 = type;
            elevel2 = level;
            ep21 = p1;
            ep22 = p2;
            return this;
        }

        /**
         * Allocates 38 shorts; the packer writes indexes 0..36.
         */
        public short[] getData() {
            return getData(new short[38]);
        }

        /**
         * s needs at least 37 elements. Each short holds its first field in the low byte and its
         * second in the high byte; for example, a1 = 10 and d1 = 200 give 10 | 200 << 8 = 51210,
         * stored as -14326. The layout is osc1 at 0..3, osc2 at 4..7, synthesis at 8..9, noise at
         * 10..11, filter at 12..13, gride at 14, four modulators of four shorts each at 15..30,
         * and effects at 31..34.
         */
        public short[] getData(short[] s) {
            s[0] = (short) (wav1 & 0xff);
            s[1] = (short) ((a1 & 0xff) | ((d1 & 0xff) << 8));
            s[2] = (short) ((s1 & 0xff) | ((r1 & 0xff) << 8));
            s[3] = (short) ((trns1 & 0xff) | ((tune1 & 0xff) << 8));
            s[4] = (short) (wav2 & 0xff);
            s[5] = (short) ((a2 & 0xff) | ((d2 & 0xff) << 8));
            s[6] = (short) ((s2 & 0xff) | ((r2 & 0xff) << 8));
            s[7] = (short) ((trns2 & 0xff) | ((tune2 & 0xff) << 8));
            s[8] = (short) (smode & 0xff);
            s[9] = (short) ((sp1 & 0xff) | ((sp2 & 0xff) << 8));
            s[10] = (short) ((nbits & 0xff) | ((nlevel & 0xff) << 8));
            s[11] = (short) ((ncolor & 0xff) | ((ndecay & 0xff) << 8));
            s[12] = (short) (ftype & 0xff);
            s[13] = (short) ((fcutoff & 0xff) | ((fresonance & 0xff) << 8));
            s[14] = (short) ((gtype & 0xff) | ((gdepth & 0xff) << 8));
            s[15] = (short) ((mtype1 & 0xff) | ((mdest1 & 0xff) << 8));
            // The amount takes a whole short, already scaled in mod1.
            s[16] = (short) mamount1;
            s[17] = (short) ((ma1 & 0xff) | ((mb1 & 0xff) << 8));
            s[18] = (short) ((mc1 & 0xff) | ((md1 & 0xff) << 8));
            s[19] = (short) ((mtype2 & 0xff) | ((mdest2 & 0xff) << 8));
            s[20] = (short) mamount2;
            s[21] = (short) ((ma2 & 0xff) | ((mb2 & 0xff) << 8));
            s[22] = (short) ((mc2 & 0xff) | ((md2 & 0xff) << 8));
            s[23] = (short) ((mtype3 & 0xff) | ((mdest3 & 0xff) << 8));
            s[24] = (short) mamount3;
            s[25] = (short) ((ma3 & 0xff) | ((mb3 & 0xff) << 8));
            s[26] = (short) ((mc3 & 0xff) | ((md3 & 0xff) << 8));
            s[27] = (short) ((mtype4 & 0xff) | ((mdest4 & 0xff) << 8));
            s[28] = (short) mamount4;
            s[29] = (short) ((ma4 & 0xff) | ((mb4 & 0xff) << 8));
            s[30] = (short) ((mc4 & 0xff) | ((md4 & 0xff) << 8));
            // This pair matches the layout Effector.signal reads: type and level fill type and p1,
            // then ep11 and ep12 fill p2 and p3.
            s[31] = (short) ((etype1 & 0xff) | ((elevel1 & 0xff) << 8));
            s[32] = (short) ((ep11 & 0xff) | ((ep12 & 0xff) << 8));
            s[33] = (short) ((etype2 & 0xff) | ((elevel2 & 0xff) << 8));
            s[34] = (short) ((ep21 & 0xff) | ((ep22 & 0xff) << 8));
            // Indexes 35 and 36 are always written as zero.
            s[35] = 0;
            s[36] = 0;
            return s;
        }
    }

    /**
     * Holds a byte stream, note, volume and legato flag; nothing here reads or writes them.
     */
    public static class Track {
        ByteArrayOutputStream baos;
        int note;
        int vol;
        boolean legato;
    }
}
