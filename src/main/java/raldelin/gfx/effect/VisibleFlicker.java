/*
 * Blinks the inherited model m for a fixed time, then reports how far past that time the call
 * came; finish leaves m visible.
 */
package raldelin.gfx.effect;

import raldelin.gfx.KGLConstants;
import raldelin.gfx.KGLScriptModel;

public class VisibleFlicker extends KGLScriptModel.Effect implements KGLConstants {

    int beat;
    int w;
    int time;

    public VisibleFlicker() {}

    public VisibleFlicker(int _beat, int _w, int _dt) {
        beat = _beat;
        w = _w;
        time = _dt;
    }

    public void init() {}

    public int giveEffect(long t) {
        int dt = (int) (t - starttime);
        if (dt >= time) {
            return (dt - time);
        }
        // beat must be nonzero; e.g. beat 10, w 3 and dt 25 give 5, so m is hidden; -1 means still
        // running.
        dt %= beat;
        if (dt > w) {
            m.setVisible(false);
        } else {
            m.setVisible(true);
        }
        return -1;
    }

    public void finish() {
        m.setVisible(true);
    }

}
