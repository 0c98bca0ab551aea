/*
 * Draws the PCM data of a SoundSource between sample indices from and to as one vertical
 * min-to-max bar per visible pixel column. It also converts between pixel x and sample index for
 * the canvas that holds it. setSoundSource resets the range to the whole sound. getPCM reads one
 * sample straight from the source's wave buffer and scales it to roughly -1 to 1, or -0.5 to 0.5
 * for 8-bit data.
 */
package tool.kdj;

import java.nio.ByteBuffer;

import raldelin.app.SoundSource;
import raldelin.geom.Rect2D;
import raldelin.kwt.Component;
import raldelin.kwt.KWTGraphics;

public class WaveMonitor extends Component {
    SoundSource ss;
    int from, to;
    
    public void setSoundSource(SoundSource s){
        ss = s; from = 0; to = s.getPCMLength();
    }
    
    final Rect2D rect = new Rect2D();
    final float[] minMax = new float[2];
    @Override
    public void paint(KWTGraphics g){
        if(bnd.w <= 0 || ss == null) return;
        Rect2D r = getVisibleRect();
        int ix = (int)r.x, iw = (int)(r.x + r.w);
        // Samples per pixel column. For example, 800000 samples over 800 pixels gives 1000.
        double len = (to - from) / bnd.w;
        double p = from + ix * len;
        final float[] mm = minMax;
        // Zero sits at mid height and full scale reaches the top and bottom edges.
        float zero = bnd.h * (0.5f);
        float gain = bnd.h * (0.5f);
        g.kglColor1ui(0xff00ff);
        // 7 = quads
        g.kglBegin(7);
        for(int l = ix ; l < iw ; l ++){
            getWaveMinMax(p, len, mm);
            g.kglVertex2f(l,   zero + gain * mm[0]);
            g.kglVertex2f(l,   zero + gain * mm[1]);
            g.kglVertex2f(l+1, zero + gain * mm[1]);
            g.kglVertex2f(l+1, zero + gain * mm[0]);
            p += len;
        }
        g.kglEnd();
    }
    
    /**
     * Reads about eight evenly spaced samples per column, with a step of len/8 that is never below
     * 1. At len 1000 the step is 125, so it reads 8 samples. At least one sample is always read,
     * even when len is below 1.
     */
    private void getWaveMinMax(double p, double len, float[] out){
        int ip = (int)p;
        int ilen = ip + Math.max((int)len, 1);
        int ipinc = Math.max(1, (int)len / 8);
        float min = 1.0f, max = -1.0f;
        while(ip < ilen){
            float v = getPCM(ss, ip);
            min = Math.min(min, v);
            max = Math.max(max, v);
            ip += ipinc;
        }
        out[0] = min;
        out[1] = max;
    }
    
    static float getPCM(SoundSource ss, int x){
        ByteBuffer bb = ss.wave;
        // mark and reset put the buffer's position back afterward, so these random reads do not
        // move the playback position.
        bb.mark();
        float v = 0;
        // The selector is 0 for mono 8-bit, 1 for mono 16-bit, 2 for stereo 8-bit and 3 for stereo
        // 16-bit.
        switch((ss.channel - 1)<<1|(ss.samplebits / 8 - 1)){
            case 0: {
                    bb.position(x);
                    v = (bb.get() & 0xff) / 256.0f - 0.5f;
                } break;
            case 1: {
                    bb.position(x*2);
                    // Low byte first (little-endian), sign taken from the high byte through the
                    // short cast.
                    v = (short)((bb.get() & 0xff)|(bb.get() << 8)) / 32768.0f;
                } break;
            case 2: {
                    bb.position(x*2);
                    v = (((bb.get() & 0xff) + (bb.get() & 0xff))/2) / 256.0f - 0.5f;
                } break;
            case 3: {
                    bb.position(x*4);
                    // Each channel is divided by 65536 and the two are added, which is their
                    // average scaled to -1 to 1.
                    v = (short)((bb.get() & 0xff)|(bb.get() << 8)) / 65536.0f
                     +  (short)((bb.get() & 0xff)|(bb.get() << 8)) / 65536.0f;
                } break;
        }
        bb.reset();
        return v;
    }
    
    public int getCurs(float x){
        // Inverse of getX. With from 0, to 800000 and an 800-pixel width, x = 100 gives sample
        // 100000.
        return from + (int)((double)(to - from) / bnd.w * x);
    }
    
    public float getX(int curs){
        return (float)(curs-from) / (to-from) * bnd.w;
    }
}
