/*
 * Animates one falling petal-like effect driven each tick by updateEffect. init stores the start
 * position, offsets it slightly in x and z, and picks random current and target velocities. Each
 * tick the position advances by velocity, which eases toward the target velocity yvelocity; a new
 * target is picked for each axis once that axis gets close, so the drift keeps changing.
 * Orientation is rebuilt every tick from the accumulated displacement and the current height. The
 * effect ends when the kill deadline passes, or the ground deadline once the ground has been
 * touched, and finish then starts the "effect_end" script.
 */
package ga2.gfx;

import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Quaternion;
import raldelin.geom.Vector3D;
import raldelin.gfx.KGLScriptModel;

public class SakuraEffect extends KGLScriptModel.EffectExtension {
    private final Vector3D step = new Vector3D();
    private final Vector3D velocity = new Vector3D();
    /**
     * Target velocity: updateEffect moves velocity a fraction of the way toward it each tick and
     * re-picks a component once velocity reaches it.
     */
    private final Vector3D yvelocity = new Vector3D();
    private final Vector3D groundStep = new Vector3D();
    /**
     * Position before init adds its x/z offset; setBasePosition puts it back.
     */
    private final Vector3D basePos = new Vector3D();

    public SakuraEffect() {
        super(10);
    }

    @Override
    public void init() {
        basePos.set(m.pos);
        m.pos.x += KMath.rndc(0.5f);
        m.pos.z += KMath.rndc(0.5f);
        velocity.x = KMath.rndc(2);
        velocity.z = KMath.rndc(2);
        yvelocity.x = KMath.rndc(2);
        yvelocity.z = KMath.rndc(2);
        yvelocity.y = 0;
        ground_frame_counter = 0;
        ground_kill_check = false;
        setKillTimer(15000);
        // -1 leaves ground killing disabled, because updateEffect only arms it when groundkilltime
        // != -1.
        setGroundKillTimer(-1);
    }

    public void addSpeed(float x, float y, float z) {
        addSpeed(x, y, z, false);
    }

    //tmp
    private final Vector3D tmpVec = new Vector3D();
    private final Matrix tmpMatrix = new Matrix();

    /**
     * With rotenabled the vector is first rotated by m.rot. Each component then gets a KMath.rndc
     * term scaled to a fifth of its own size before being added to velocity.
     */
    public void addSpeed(float x, float y, float z, boolean rotenabled) {
        if (rotenabled) {
            tmpVec.set(x, y, z);
            final Vector3D retmp = m.rot.transform(tmpVec);
            x = retmp.x;
            y = retmp.y;
            z = retmp.z;
        }
        velocity.add(x + KMath.rndc(x * 0.2f),
                y + KMath.rndc(y * 0.2f),
                z + KMath.rndc(z * 0.2f));
    }

    public void addSpeed(Vector3D sp) {
        sp.scale(1 + KMath.rndc(0.2f));
        velocity.add(sp);
    }

    /**
     * A value within ±0.001 means "keep the current component", so passing 0 leaves it as it is.
     * The first three arguments set velocity and the last three set the target yvelocity.
     */
    public void setSpeed(float x, float y, float z,
            float xx, float yy, float zz) {
        if (x < -0.001f || x > 0.001f) {
            velocity.x = x + KMath.rndc(x * 0.2f);
        }
        if (y < -0.001f || y > 0.001f) {
            velocity.y = y + KMath.rndc(y * 0.2f);
        }
        if (z < -0.001f || z > 0.001f) {
            velocity.z = z + KMath.rndc(z * 0.2f);
        }
        if (xx < -0.001f || xx > 0.001f) {
            yvelocity.x = xx + KMath.rndc(xx * 0.2f);
        }
        if (yy < -0.001f || yy > 0.001f) {
            yvelocity.y = yy + KMath.rndc(yy * 0.2f);
        }
        if (zz < -0.001f || zz > 0.001f) {
            yvelocity.z = zz + KMath.rndc(zz * 0.2f);
        }
    }

    public void setGlobalMatrix() {
        m.getGlobalMatrix(tmpMatrix).getHPB(tmpVec);
        // If the extracted angles are NaN, both velocities are left untouched.
        if (Float.isNaN(tmpVec.x) || Float.isNaN(tmpVec.y)
                || Float.isNaN(tmpVec.z)) {
            return;
        }
        velocity.slope2(KMath.R2D(tmpVec.y),
                KMath.R2D(tmpVec.x), KMath.R2D(tmpVec.z));
        yvelocity.slope2(KMath.R2D(tmpVec.y),
                KMath.R2D(tmpVec.x), KMath.R2D(tmpVec.z));
    }

    public void setBasePosition() {
        m.pos.set(basePos);
    }

    private long killtime;

    /**
     * The deadline is absolute (starttime plus jittered timer), so it is compared directly with
     * updatetime; init's 15000 gives starttime + 15000 + the KMath.rndc term.
     */
    public void setKillTimer(int timer) {
        timer += KMath.rndc(timer * 0.1f);
        killtime = starttime + timer;
    }

    private long groundkilltime = -1;
    private int ground_frame_counter;
    private boolean ground_kill_check;

    /**
     * Stored as a relative delay; updateEffect turns it into an absolute time at the first ground
     * contact.
     */
    public void setGroundKillTimer(int timer) {
        groundkilltime = timer;
    }

    /**
     * Sums every step taken; the sines of its components form the spin axis.
     */
    private final Vector3D rotation = new Vector3D(0.0f, 0.0f, 1.0f);
    private float angle;

    @Override
    public int updateEffect() {
        //地面でエフェクトを止める場
        if (ground_kill_check) {
            if (updatetime >= groundkilltime) {
                ground_kill_check = false;
                return 0;
            }
        }
        // The ground is probed only while falling, one tick's displacement ahead.
        if (velocity.y < 0) {
            groundStep.set(velocity).scale(accuracyTime * 0.001f);
            if (m.groundCheck(groundStep)) {
                // Touching the ground freezes movement for 5 + rndi(5) ticks, and further contacts
                // restart the count; -1 keeps the effect alive.
                ground_frame_counter = 5 + KMath.rndi(5);
                // The ground timer is armed only once, turning the relative delay into updatetime
                // + delay.
                if (!ground_kill_check && groundkilltime != -1) {
                    groundkilltime += updatetime;
                    ground_kill_check = true;
                }
            }
            if (ground_frame_counter > 0) {
                ground_frame_counter--;
                return -1;
            }
        }
        step.set(velocity).scale(accuracyTime * 0.001f);
        m.pos.add(step);
        rotation.add(step);
        // Vertical speed closes 5% of the gap per tick: target -3, current 1 gives mod -0.2, so
        // the new speed is 0.8. The retarget threshold is 0.5 while rising and 0.1 otherwise, and
        // new targets are never positive.
        float mod = yvelocity.y - velocity.y;
        mod *= 0.05f;
        velocity.y += mod;
        if (Math.abs(yvelocity.y - velocity.y)
                < (velocity.y > 0 ? 0.5f : 0.1f)) {
            yvelocity.y = -KMath.rndf(5.0f);
        }
        // Horizontal axes close 2.5% of the gap per tick and retarget within 0.05.
        mod = yvelocity.x - velocity.x;
        mod *= 0.025f;
        velocity.x += mod;
        if (Math.abs(yvelocity.x - velocity.x) < 0.05) {
            yvelocity.x = KMath.rndc(2);
        }
        mod = yvelocity.z - velocity.z;
        mod *= 0.025f;
        velocity.z += mod;
        if (Math.abs(yvelocity.z - velocity.z) < 0.05) {
            yvelocity.z = KMath.rndc(2);
        }
        step.x = (float) Math.sin(rotation.x);
        step.y = (float) Math.sin(rotation.y);
        step.z = (float) Math.sin(rotation.z);
        step.normalize();
        // The spin angle follows height: pos.y = 1 gives 10 mod 2π ≈ 3.717 radians.
        angle = Math.abs((m.pos.y * 10.0f) % 6.2831855f);
        Quaternion.getRotateQuaternion(angle, step, m.rot);
        // 0 ends the effect; -1 continues.
        if (killtime <= updatetime) {
            return 0;
        }
        return -1;
    }

    @Override
    public void finish() {
        m.startScript("effect_end");
    }
}
