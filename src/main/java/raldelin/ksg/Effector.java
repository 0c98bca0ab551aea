/*
 * Applies one selectable insert effect to an interleaved stereo float buffer. signal reads an
 * effect type and three 8-bit parameters from two register shorts; when the type changes, it
 * clears the shared low-pass filter and the delay lines the new effect reports using. apply then
 * dispatches to the Effect stored in the static efx table for that type. The table holds one
 * Effect object per type, while per-instance state (clock, silentframes, delay lines, filter, EQ
 * buffers) lives on the Effector passed to it. apply returns true while the effect still produces
 * output, which for delay and reverb includes a tail after input stops.
 */
package raldelin.ksg;

import java.util.Arrays;

public class Effector {
    public static final int TYPE_OFF = 0x00;
    public static final int TYPE_SIMPLEBERV = 0x01;
    public static final int TYPE_DELAY = 0x02;
    public static final int TYPE_STEREODELAY = 0x03;
    public static final int TYPE_CHORUS = 0x04;
    public static final int TYPE_FLANGER = 0x05;
    public static final int TYPE_DISTORTION = 0x06;
    public static final int TYPE_PHASER = 0x07;
    public static final int TYPE_TALK = 0x08;
    public static final int TYPE_COMPRESSOR = 0x09;
    public static final int TYPE_EQ3 = 0x0a;
    public static final int TYPE_AUTOFILTER = 0x0b;
    public static final int TYPE_AUTOWOW = 0x0c;

    static final int noteframes[] = {
        2756, 3675, 5512, 7350, 11025,
        14700, 22050, 33075, 44100, 44100, 44100,
    };

    /**
     * Indexed by the 8-bit type from signal, so every value 0..255 is a valid index; slots left
     * null make apply return false.
     */
    static Effect efx[] = new Effect[256];
    int type;
    int p1;
    int p2;
    int p3;
    /**
     * Running frame counter used as the time base for the modulation sine; it is written back
     * after each block so the sine phase continues across blocks.
     */
    int clock;
    /**
     * Frames counted while the wet output stays quiet with no input; any block with signal resets
     * it to 0, and effects compare it against a timeout to decide when to stop.
     */
    int silentframes;
    EffectLPF vcf = new EffectLPF();
    /**
     * Per-channel EQ state, index 0 for left and 1 for right; EQEffect uses elements 0..10.
     */
    float buf[][] = {new float[12], new float[12]};

    static {
        efx[TYPE_SIMPLEBERV] = new ReverbEffect(new int[]{601, 691, 773, 839, 919, 997, 1061, 1129});
        efx[TYPE_DELAY] = new DelayEffect();
        efx[TYPE_STEREODELAY] = new CrossDelayEffect();
        efx[TYPE_CHORUS] = new EQEffect();
        efx[TYPE_FLANGER] = new FlangerEffect();
        efx[TYPE_DISTORTION] = new DistortionEffect();
    }

    public Effector() {
        // Starting cutoff; ReverbEffect sets its own cutoff on every block.
        vcf.signalf(0.5f);
        // Eight lines covers the registered reverb's 8 taps; an effect reporting more than 8 from
        // getUseDelayLines would index past this array.
        delayline = new DelayLine[8];
        for (int l = 0; l < 8; l++) {
            delayline[l] = new DelayLine();
        }
    }

    /**
     * reg[c] carries type (low byte) and p1 (high byte); reg[c + 1] carries p2 (low) and p3
     * (high). For example, reg[c] = 0x4002 gives type 2, the delay, with p1 = 64.
     */
    public void signal(short reg[], int c) {
        int otype = type;
        type = reg[c] & 255;        //0x00-0xff
        // The mask after the shift drops the sign bits a short gains when widened to int, so
        // (short) 0x8001 still yields p1 = 0x80.
        p1 = reg[c] >>> 8 & 255;    //0x00-0xff
        p2 = reg[c + 1] & 255;      //0x00-0xff
        p3 = reg[c + 1] >>> 8 & 255;//0x00-0xff
        // Only a type change clears state, so parameter changes within the same effect keep a
        // running tail.
        if (type != otype) {
            vcf.reset();
            if (efx[type] != null) {
                // Only the lines the new effect uses are zeroed; their allocated sizes are kept.
                for (int l = 0; l < efx[type].getUseDelayLines(); l++) {
                    delayline[l].reset();
                }
            }
        }
    }

    DelayLine delayline[];

    /**
     * io holds frames stereo pairs interleaved L, R. The result is false for TYPE_OFF or an empty
     * table slot; otherwise it is the effect's own activity flag.
     */
    public boolean apply(boolean hasinput, int frames, float io[], int bpm) {
        if (type == TYPE_OFF) return false;
        if (efx[type] != null) {
            return efx[type].apply(hasinput, this, frames, io, bpm);
        }
        return false;
    }

    /**
     * Ring buffer of ints, each packing one stereo sample as two signed 16-bit fixed-point halves.
     * The cursor moves backwards on push, so get(d) returns the sample pushed d pushes ago, for d
     * from 1 up to the length.
     */
    public static class DelayLine {
        /**
         * Allocates on first use and afterwards only grows. On growth the old contents are copied
         * starting at the cursor and the cursor is set to 0, so get(d) returns the same sample as
         * before for every d below the old length, and the new tail reads as zeros.
         */
        final void ensureDelayLineSize(int frames) {
            if (buf == null) {//first
                buf = new int[frames];
            } else if (buf.length < frames) {//grow
                int old[] = buf;
                buf = new int[frames];
                System.arraycopy(old, curs, buf, 0, old.length - curs);
                System.arraycopy(old, 0, buf, old.length - curs, curs);
                curs = 0;
            }
        }

        public final void reset() {
            if (buf != null) Arrays.fill(buf, 0);
        }

        int buf[];
        int curs;

        /**
         * The index wraps modulo the length, so a delay equal to the length reads the slot the
         * next push will overwrite, which is the oldest sample.
         */
        public final int get(int delay) {
            return buf[(curs + delay) % buf.length];
        }

        public final void push(int in) {
            buf[curs] = in;
            curs = (curs == 0 ? buf.length - 1 : curs - 1);
        }

        public final void push(float l, float r) {
            buf[curs] = (((int) (l * 10000f)) & 0xffff) | (((int) (r * 10000f)) << 16);
            curs = (curs == 0 ? buf.length - 1 : curs - 1);
        }

        /**
         * Sign-extends the low 16 bits with a step of 0.0001, so the range is about ±3.2767; for
         * example, l = 4.0 packs to 40000 and unpacks as -2.5536.
         */
        public final static float unpackL(int i) {
            return ((short) i) * 0.0001f;
        }

        public final static float unpackR(int i) {
            return ((short) (i >>> 16)) * 0.0001f;
        }

        /**
         * For example, l = 0.5 and r = -0.25 give 5000 in the low half and -2500 in the high half.
         * The left-shift discards the upper bits of r by itself, so only l needs the 0xffff mask.
         */
        public final static int pack(float l, float r) {
            return (((int) (l * 10000f)) & 0xffff) | (((int) (r * 10000f)) << 16);
        }
    }

    /**
     * Four cascaded filter stages per channel, with b1..b4 as stage outputs and b0 as the previous
     * input sample.
     */
    static class EffectLPF {
        float cutoff;
        float f;
        float p;
        float b0l, b1l, b2l, b3l, b4l;
        float b0r, b1r, b2r, b3r, b4r;

        public void reset() {
            b0l = b1l = b2l = b3l = b4l = 0;
            b0r = b1r = b2r = b3r = b4r = 0;
        }

        /**
         * Squares the cutoff before deriving the coefficients. For example, coff 0.5 gives cutoff
         * 0.25, q 0.75, p = 0.25 + 0.8 * 0.25 * 0.75 = 0.4, and f = -0.2.
         */
        public void signalf(float coff) {
            cutoff = coff;
            cutoff = cutoff * cutoff;
            float q = 1f - cutoff;
            p = cutoff + 0.8f * cutoff * q;
            f = p + p - 1f;
        }

        /**
         * frames2 counts floats (two per frame) filtered in place starting at offs.
         */
        public void filter(int frames2, float io[], int offs) {
            frames2 += offs;
            float inl, inr, t1l, t2l, t1r, t2r;
            for (int l = offs; l < frames2; l += 2) {
                // The tiny offset keeps the recursive state from decaying into denormal floats.
                inl = io[l] + 1e-24f;
                inr = io[l + 1] + 1e-24f;
                // Each stage needs the previous output of the stage before it, so that value is
                // saved in t1/t2 before being overwritten.
                t1l = b1l;
                b1l = (inl + b0l) * p - b1l * f;
                t2l = b2l;
                b2l = (b1l + t1l) * p - b2l * f;
                t1l = b3l;
                b3l = (b2l + t2l) * p - b3l * f;
                b4l = (b3l + t1l) * p - b4l * f;
                b0l = inl;
                t1r = b1r;
                b1r = (inr + b0r) * p - b1r * f;
                t2r = b2r;
                b2r = (b1r + t1r) * p - b2r * f;
                t1r = b3r;
                b3r = (b2r + t2r) * p - b3r * f;
                b4r = (b3r + t1r) * p - b4r * f;
                b0r = inr;
                io[l] = b4l;
                io[l + 1] = b4r;
            }
        }
    }

    /**
     * One instance per type is shared through efx, so state that must persist per voice is kept on
     * the Effector argument.
     */
    static abstract class Effect {
        abstract boolean apply(boolean hasinput, Effector e, int frames, float io[], int bpm);

        /**
         * Number of e.delayline entries the effect uses; signal clears that many when the type
         * changes.
         */
        abstract int getUseDelayLines();
    }

    static class DelayEffect extends Effect {
        /**
         * p1 sets a wet level of 0..1. p3 sets negative feedback down to -255/260 ≈ -0.98, keeping
         * loop gain below 1. p2 * 11 / 256 maps 0..255 onto note index 0..10; for example, p2 =
         * 128 gives index 5.
         */
        boolean apply(boolean hasinput, Effector e, int frames, float io[], int bpm) {
            float lv = e.p1 / 255f;
            float feedback = -e.p3 / 260f;
            int delayframes = notesToFrames(e.p2 * noteframes.length / 256, bpm);
            return apply(hasinput, e, frames, io, lv, delayframes, feedback, 0, 0);
        }

        /**
         * Shared core for the delay, chorus and flanger. Left and right read at delayframes
         * shifted in opposite directions by a sine of amplitude modbias and frequency modfreq,
         * with the clock at 44100 per second. With modbias 0 this is a plain single-tap delay.
         */
        boolean apply(boolean hasinput, Effector e, int frames, float io[], float lv, int delayframes, float feedback, double modbias, double modfreq) {
            DelayLine d = e.delayline[0];
            // The margin of modbias plus 8 frames makes room for the furthest modulated read.
            d.ensureDelayLineSize(delayframes + (int) modbias + 8);
            int c = e.clock;
            int modl = 1, modr = -1;
            float v = 0, dl, dr;
            int wsin, dli, dri;
            for (int l = 0; l < frames * 2; l += 2) {
                c++;
                wsin = (int) (Math.sin((c / 44100.) * 2 * 3.141592 * modfreq) * modbias);
                dli = d.get(delayframes + wsin * modl);
                dri = d.get(delayframes + wsin * modr);
                dl = DelayLine.unpackL(dli);
                dr = DelayLine.unpackR(dri);
                // Delayed output times feedback is mixed with the dry input before storing; sums
                // beyond about ±3.27 wrap in the 16-bit packing.
                d.push(DelayLine.pack(dl * feedback + io[l], dr * feedback + io[l + 1]));
                io[l] += dl * lv;
                io[l + 1] += dr * lv;
                v += dl * dl + dr * dr;
            }
            // A block counts as silent only when wet energy averages below 1e-5 per sample and
            // there was no input.
            e.silentframes = (v < 1e-5f * frames * 2 && !hasinput ? e.silentframes + frames : 0);
            e.clock = c;
            // Stays active until silence has lasted 1.5 delay lengths; for example, delay 11025
            // stops once silentframes reaches 16537.
            return (e.silentframes < delayframes * 3 / 2);
        }

        @Override
        int getUseDelayLines() {
            return 1;
        }
    }

    /**
     * Reuses DelayEffect's parameter mapping but ignores the modulation arguments and feeds each
     * channel's delayed output into the opposite channel.
     */
    static class CrossDelayEffect extends DelayEffect {
        boolean apply(boolean hasinput, Effector e, int frames, float io[], float lv, int delayframes, float feedback, double modbias, double modfreq) {
            DelayLine d = e.delayline[0];
            d.ensureDelayLineSize(delayframes + (int) modbias + 8);
            int c = e.clock;
            float v = 0, dl, dr;
            int di;
            for (int l = 0; l < frames * 2; l += 2) {
                di = d.get(delayframes);
                dl = DelayLine.unpackL(di);
                dr = DelayLine.unpackR(di);
                // The left slot stores right-channel content and vice versa, so each echo
                // alternates sides.
                d.push(DelayLine.pack(dr * feedback + io[l + 1], dl * feedback + io[l]));
                io[l] += dl * lv;
                io[l + 1] += dr * lv;
                v += dl * dl + dr * dr;
            }
            e.silentframes = (v < 1e-5f * frames * 2 && !hasinput ? e.silentframes + frames : 0);
            e.clock = c;
            return (e.silentframes < delayframes * 3 / 2);
        }
    }

    /**
     * Fixed 2205-frame delay with no feedback. Squared p2 sets the rate from 0.5 to 20.5 Hz, and
     * squared p3 sets the depth up to half the delay, 1102.5 frames.
     */
    static class ChorusEffect extends DelayEffect {
        boolean apply(boolean hasinput, Effector e, int frames, float io[], int bpm) {
            float lv = e.p1 / 255f;
            float feedback = 0;
            int delayframes = 2205;//50mS
            double modfreq = 0.5 + (e.p2 * e.p2 / 255. / 255.) * 20;
            double modbias = (e.p3 * e.p3 / 255. / 255.) * delayframes / 2;
            return apply(hasinput, e, frames, io, lv, delayframes, feedback, modbias, modfreq);
        }
    }

    /**
     * Fixed 441-frame delay with a fixed depth of 110.25 frames. Squared p2 sets the rate from
     * 0.05 to 10.05 Hz, and p3 sets the feedback as in DelayEffect.
     */
    static class FlangerEffect extends DelayEffect {
        boolean apply(boolean hasinput, Effector e, int frames, float io[], int bpm) {
            float lv = e.p1 / 255f;
            float feedback = -e.p3 / 260f;
            int delayframes = 441;//10mS
            double modfreq = 0.05 + (e.p2 * e.p2 / 255. / 255.) * 10;
            double modbias = 0.5 * delayframes / 2;
            return apply(hasinput, e, frames, io, lv, delayframes, feedback, modbias, modfreq);
        }
    }

    /**
     * Three-band EQ per channel. Low is a four-stage smoother at LF, high is the input from three
     * samples earlier minus a four-stage smoother at HF, and mid is that delayed input minus low
     * and high. Gains run from about 0 to 2; for example, p = 127 gives (127.5 * 2) / 255 = 1.0.
     */
    static class EQEffect extends Effect {
        boolean apply(boolean hasinput, Effector e, int frames, float io[], int bpm) {
            float lg = (e.p1 + 0.5f) * 2 / 255f;
            float mg = (e.p2 + 0.5f) * 2 / 255f;
            float hg = (e.p3 + 0.5f) * 2 / 255f;
            float sample, l, m, h, vsa = 1e-6f;
            float f[];
            // j walks every float, and j & 1 picks the channel's state.
            for (int j = 0; j < frames * 2; j++) {
                sample = io[j];
                f = e.buf[j & 1];
                f[0] += LF * (sample - f[0]) + vsa;
                f[1] += LF * (f[0] - f[1]);
                f[2] += LF * (f[1] - f[2]);
                f[3] += LF * (f[2] - f[3]);
                l = f[3];
                f[4] += HF * (sample - f[4]) + vsa;
                f[5] += HF * (f[4] - f[5]);
                f[6] += HF * (f[5] - f[6]);
                f[7] += HF * (f[6] - f[7]);
                h = f[10] - f[7];
                m = f[10] - (l + h);
                // f[8..10] form a three-sample delay of the input; f[10] is read for h and m
                // before it shifts.
                f[10] = f[9];
                f[9] = f[8];
                f[8] = sample;
                io[j] = l * lg + m * mg + h * hg;
            }
            // No tail is kept, so activity simply follows the input.
            return hasinput;
        }

        // crossover points of about 400Hz and 2500Hz at 44.1kHz
        static final float LF = (float) (2 * Math.sin(0.05699034292226382));
        static final float HF = (float) (2 * Math.sin(0.35618964326414887));

        int getUseDelayLines() {
            return 0;
        }
    }

    /**
     * Soft clip with atan. th falls from 10 at p2 0 to 1 at p2 255, and shape = (2 + p1) * th.
     * Dividing by atan(shape) maps input 1 to 1/th; for example, p1 0 and p2 0 give shape 20 and a
     * peak of 0.1.
     */
    static class DistortionEffect extends Effect {
        boolean apply(boolean hasinput, Effector e, int frames, float io[], int bpm) {
            double th = (10 - (e.p2 / 255.0) * 9);//10でクリップしない、1以下のときすごく歪む
            double shape = (2 + e.p1) * th;
            double iatanshape = 1 / Math.atan(shape);
            float v = 0;
            float vmax=0;
            for (int l = 0; l < frames * 2; l += 2) {
                float dl = (float) (iatanshape * Math.atan(io[l] * shape) / th);
                float dr = (float) (iatanshape * Math.atan(io[l + 1] * shape) / th);
                io[l] = dl;
                io[l + 1] = dr;
                v += io[l] + io[l + 1];
                vmax=Math.max(vmax,dl);
            }
            // Reports activity when the signed sum of output samples is non-zero; there is no
            // tail.
            return (v != 0);
        }

        int getUseDelayLines() {
            return 0;
        }
    }

    /**
     * Feedback delay network over tapnum lines with lengths delaytap. For each frame, the tap
     * outputs are summed with sign patterns fcL/fcR to form the wet output, and summed plainly to
     * form the feedback. Each line is fed that feedback plus another line's output scaled by
     * depth.
     */
    static class ReverbEffect extends Effect {
        int tapnum;
        int delaytap[];
        int delayframes;
        float feedback;
        float fcL[];
        float fcR[];

        ReverbEffect(int t[]) {
            delaytap = t;
            tapnum = t.length;
            // For 8 taps this is -0.15; apply recomputes it on each block.
            feedback = -2f / tapnum * 0.6f;
            fcL = new float[tapnum];
            fcR = new float[tapnum];
            // The last tap length is used as the silence timeout; in the registered table it is
            // also the longest.
            delayframes = t[t.length - 1];
            for (int l = 0; l < tapnum; l++) {
                // fcL alternates +1/-1 while fcR follows +,-,-,+, so left and right mix the same
                // taps with different signs.
                fcL[l] = (l & 1) != 0 ? -1 : 1;
                fcR[l] = (l == 1 || l == 2 || l == 5 || l == 6 || l == 9 || l == 10 || l == 13 || l == 14) ? -1 : 1;
            }
        }

        /**
         * Fixed at 8 entries and shared by every Effector using this instance, so tapnum must not
         * exceed 8.
         */
        float fQl[] = new float[8];
        float fQr[] = new float[8];
        float fSl[] = new float[8];
        float fSr[] = new float[8];

        boolean apply(boolean hasinput, Effector e, int frames, float io[], int bpm) {
            float lv = (e.p1 / 255f) * 0.5f;
            EffectLPF vcf = e.vcf;
            DelayLine d[];
            int c = e.clock;
            float v = 0, fl, fr, dl, dr, fbl, fbr, cutoff;
            d = e.delayline;
            // Each line is sized to exactly its tap length, so get(delaytap[j]) reads the oldest
            // slot and the delay equals the tap length.
            for (int l = 0; l < tapnum; l++) d[l].ensureDelayLineSize(delaytap[l]);
            int la, ra, dlr;
            // depth runs 0.8..0.99 and feedback runs -0.15..-0.05 for 8 taps as p2 rises; p3
            // lowers the cutoff from 0.90 to 0.25.
            float depth = (0.8f + 0.19f * e.p2 / 255f);
            feedback = -2f / tapnum * 0.6f + (0.1f * e.p2 / 255f);
            fbl = feedback;
            fbr = feedback;
            cutoff = 0.90f - (e.p3 / 255f) * 0.65f;
            vcf.signalf(cutoff);
            // The dry block is copied to the second half of io and low-passed there, so io must
            // hold 4 * frames floats. The filtered copy drives the network while the first half
            // keeps the dry signal.
            System.arraycopy(io, 0, io, frames * 2, frames * 2);
            vcf.filter(frames * 2, io, frames * 2);
            int frames2 = frames * 2;
            for (int l = 0; l < frames2; l += 2) {
                dl = dr = fl = fr = 0;
                for (int j = 0; j < tapnum; j++) {
                    dlr = d[j].get(delaytap[j]);
                    // Same unpacking as DelayLine.unpackL/unpackR, done inline.
                    la = (short) dlr;
                    ra = (short) (dlr >>> 16);
                    dl += la * 0.0001f * fcL[j];
                    dr += ra * 0.0001f * fcR[j];
                    fl += la * 0.0001f;
                    fr += ra * 0.0001f;
                    fQl[j] = la * 0.0001f * depth;
                    fQr[j] = ra * 0.0001f * depth;
                }
                fl = fl * fbl + io[frames2 + l];
                fr = fr * fbr + io[frames2 + l + 1];
                for (int j = 1; j < tapnum; j++) {
                    fSl[j - 1] = fQl[j] + fl;
                    fSr[j - 1] = fQr[j] + fr;
                    d[j - 1].push(fSl[j - 1], fSr[j - 1]);
                }
                fSl[tapnum - 1] = fQl[0] + fl;
                fSr[tapnum - 1] = fQr[0] + fr;
                d[tapnum - 1].push(fSl[tapnum - 1], fSr[tapnum - 1]);
                io[l] += dl * lv;
                io[l + 1] += dr * lv;
                v += dl * dl + dr * dr;
            }
            e.silentframes = (v < 1e-5f * frames * 2 && !hasinput ? e.silentframes + frames : 0);
            e.clock = c;
            return (e.silentframes < delayframes * 3 / 2);
        }

        @Override
        int getUseDelayLines() {
            return tapnum;
        }
    }

    /**
     * Scales a table entry by 12000 / bpm; bpm 12000 leaves it unchanged, and bpm 6000 turns index
     * 4 into 22050 frames.
     */
    public static final int notesToFrames(int n, int bpm) {
        return (int) (noteframes[n > 12 ? 12 : n] * (12000. / bpm));
    }
}
