/*
 * Draws a 3D view inside a container and turns mouse input into 3D rays, drags and region
 * selections. Camera state (pos, rot, scale, cameraoffs, proj, fovy, znear, zfar) feeds
 * updatePrjMatrix and updateMdlMatrix, and updateMatrix combines the two results into invmat.
 * unproject reads invmat, so updateMatrix must run after any camera change and before
 * unprojecting. paint loads both matrices into the graphics pipeline around the draw3D hook, then
 * runs draw2D and child painting. processMouseEvent turns press, drag, move and release into
 * action events, and startRegSelect or startDrag turn a press into a region selection or a drag.
 */
package tool;

import raldelin.geom.Camera;
import raldelin.geom.Matrix;
import raldelin.geom.MatrixUtil;
import raldelin.geom.Plane;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect2D;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector2D;
import raldelin.geom.Vector3D;
import raldelin.gfx.GLConstants;
import raldelin.kwt.Container;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.event.ItemListener;
import raldelin.kwt.event.MouseEvent;

public class Canvas3D extends Container implements GLConstants, ItemListener {
    /** Model Matrix.*/
    public final Matrix mdlmat = new Matrix();
    /** Projection Matrix.*/
    public final Matrix prjmat = new Matrix();
    /** Invert matrix for view->model transform.*/
    public final Matrix invmat = new Matrix();

    /**
     * Scratch objects reused across calls, so a value left in one of them, such as the points
     * getRegPlanes passes to setParam, is overwritten by the next call that uses it.
     */
    final Matrix tmpMat = new Matrix();
    final Matrix tmpMat2 = new Matrix();
    final Vector3D tmpVec1 = new Vector3D();
    final Vector3D tmpVec2 = new Vector3D();
    final Vector3D tmpVec3 = new Vector3D();
    final Rect2D viewRect = new Rect2D();

    /** Flag for perspective projection (false = orthographic).*/
    public boolean proj = false;
    /** Perspective Y angle.*/
    public float fovy = 40;

    /**
     * Near and far depths used by both projections; project and unproject map screen depth
     * linearly between them.
     */
    public float znear, zfar;
    public float cameraoffs = 3.8f;

    // 本当は、使用している軸の回転だけを残したい。
    // 使げどyawのpitchをセットしたら、roll軸回転をpitchにスライドし、yaw軸回転を0にしたいね。
    public final Vector3D pos = new Vector3D();
    public final Quaternion rot = new Quaternion();
    public float scale = 1;

    /**
     * Both flags are cleared on every press, so a listener must call startRegSelect or startDrag
     * after receiving "pressed" for that gesture to apply.
     */
    boolean regselect = false;
    boolean dragmode = false;
    final Vector3D dragstart = new Vector3D();
    /**
     * Screen depth of the drag point, on the same znear..zfar scale that project returns.
     */
    float dragz;
    MatrixUtil mutil = new MatrixUtil();
    /** Mouse position at press time.*/
    float prsx, prsy;
    /** Latest mouse position while dragging.*/
    float drgx, drgy;

    public Canvas3D() {
    }

    @Override
    public void paint(KWTGraphics g) {

        // The background is filled with depth writes on and GL_ALWAYS, so the fill writes its
        // depth whatever the buffer held before.
        g.kglDepthMask(true);
        g.kglSetEnable(GL_DEPTH_TEST, true);
        g.kglDepthFunc(GL_ALWAYS);
        g.kglPushMatrix();
        g.kglTranslate(0,0,-999);
        g.setFill(CosmicStyle.gray0fill);
        g.fillRect(0,0,bnd.w,bnd.h,0);
        g.kglSetEnable(GL_DEPTH_TEST, false);
        g.kglPopMatrix();

        KWTManager m = getKWTManager();
        // The viewport comes from this component's bounds transformed by the current modelview,
        // with y flipped against the manager height because GL viewports count from the bottom.
        g.kglGetMatrix(GL_MODELVIEW_MATRIX, tmpMat.e);
        viewRect.set(0,0,bnd.w,bnd.h).transform(tmpMat);
        g.kglViewport((int)viewRect.x, m.getHeight()-(int)(viewRect.y+viewRect.h),
            (int)viewRect.w, (int)viewRect.h);

        g.kglMatrixMode(GL_PROJECTION);
        g.kglLoadMatrix(prjmat.e);
        g.kglMatrixMode(GL_MODELVIEW);
        g.kglPushMatrix();
        g.kglLoadMatrix(mdlmat.e);

        this.draw3D(g);

        g.kglColor4f(1,1,1,1);
        this.setOrtho(g);
        g.kglPopMatrix();

        this.draw2D(g);
        super.paint(g);
    }

    /** Override to implement 3D rendering.*/
    public void draw3D(KWTGraphics g) { }
    /** Override to implement 2D rendering.*/
    public void draw2D(KWTGraphics g) { }

    @Override
    public void updateMatrix() {
        super.updateMatrix();
        updatePrjMatrix();
        updateMdlMatrix();
        // mult44 writes prjmat times mdlmat into invmat, which is then inverted in place; both
        // matrices are refreshed first so the inverse matches the current camera.
        this.mutil.invert(this.prjmat.mult44(this.mdlmat, this.invmat), this.invmat);
    }

    public void updatePrjMatrix() {
        // A zero width or height would divide by zero in the aspect ratio, so prjmat is left as it
        // was.
        if ((bnd.w == 0) || (bnd.h == 0)) return;
        float f[] = prjmat.e;
        prjmat.init();
        if (!proj) {
            // For 800x400 bounds r is 2 and f[0] is 0.5, so x from -2 to 2 and y from -1 to 1 map
            // to the full view.
            float r = bnd.w/bnd.h, t = 1;
            f[0] = 2/(2*r);
            f[5] = 2/(2*t);
            f[10] = -2/(zfar - znear);
            f[12] = 0.0f;
            f[13] = 0.0f;
            f[14] = -(zfar + znear)/(zfar - znear);
        } else {
            // fv is the cotangent of half the vertical angle; with fovy 40 that is 1/tan(20°),
            // about 2.747.
            float fv = (float) (1/Math.tan(fovy * 0.5/180 * Math.PI));
            float a = bnd.w/bnd.h;
            float zn = znear, zf = zfar;
            f[ 0] = fv/a;
            f[ 5] = fv;
            f[10] = (zf + zn)/(zn - zf);
            f[11] = -1;
            f[14] = (2*zf*zn)/(zn - zf);
            f[15] = 0.0f;
        }
    }

    public void updateMdlMatrix() {
        mdlmat.init();
        // The steps apply in this order; reordering the z flip, camera offset, pos, rot and scale
        // changes the resulting view.
        mdlmat.scale(1,1,-1);
        mdlmat.translate(0,0,cameraoffs);
        mdlmat.translate(pos);
        mdlmat.rotate(rot);
        mdlmat.scale(scale, scale, scale);
    }

    /**
     * Fit specified range to view.
     * @param r range
     */
    public void fit(Rect3D r) {
        float s = 1;

        if (!proj) {
            // With 800x400 bounds and r.r 4, r.s 1: ws is 0.5, hs is 1, and s is 0.5/1.3, about
            // 0.385, leaving a margin around the box.
            float ws = bnd.w / bnd.h / r.r;
            float hs = 1/ r.s;
            s = Math.min(ws, hs) / 1.3f;
            Matrix m = tmpMat;
            m.init();
            m.scale(s, s, s);
            m.translate(-r.x, -r.y, -r.z);
            // Translation is read from e[12..14] and the uniform scale from the length of the
            // first column, so pos becomes the box origin scaled by -s.
            pos.set(m.e[12], m.e[13], m.e[14]);
            scale = (float) Math.sqrt(m.e[0]*m.e[0] + m.e[1]*m.e[1] + m.e[2]*m.e[2]);
        } else {

            Camera c = new Camera();
            c.set(znear, zfar, fovy, bnd.w/bnd.h);
            c.set(new Vector3D(0,0,-cameraoffs), new Vector3D(0,0,1));
            Vector3D q = new Vector3D(0,0,0); // 仮想カメラ位置
            Vector3D w = new Vector3D(r.r, r.s, -r.t);
            // The smaller of the camera's horizontal and vertical intersection times becomes the
            // scale, so the box fits both ways.
            float th = (float)(c.getHIntersectTime(q, w)/1);
            float tv = (float)(c.getVIntersectTime(q, w)/1);
            s = Math.min(th, tv);
            Matrix m = tmpMat;
            m.init();
            m.scale(s, s, s);
            m.translate(-r.x, -r.y, -r.z);
            pos.set(m.e[12], m.e[13], m.e[14]);
            scale = (float) Math.sqrt(m.e[0]*m.e[0] + m.e[1]*m.e[1] + m.e[2]*m.e[2]);
        }

        this.updateMatrix();
    }

    @Override
    protected boolean processMouseEvent(MouseEvent e) {
        switch(e.getID()) {
        case 501: // pressed
            regselect = dragmode = false;
            // v1 is the point under the cursor at znear, and v2 is the vector from it to the point
            // at zfar, giving a ray that is not normalized.
            Vector3D v1 = this.unproject(e.getX(), e.getY(), znear, new Vector3D());
            Vector3D v2 = this.unproject(e.getX(), e.getY(), zfar, new Vector3D()).sub(v1);
            prsx = drgx = e.getX();
            prsy = drgy = e.getY();
            postActionEvent("pressed", e.getModifiers(), new Object[] {new Vector2D(e.getX(), e.getY()), v1, v2});
            break;
        case 502: // released
            // A region is reported only when the pointer moved on both axes; a drag along one axis
            // gives an ordinary release.
            if (regselect && prsx != drgx && prsy != drgy) {
                Rect2D r = new Rect2D();
                r.x = Math.min(prsx, drgx);
                r.w = Math.abs(prsx - drgx);
                r.y = Math.min(prsy, drgy);
                r.h = Math.abs(prsy - drgy);
                postActionEvent("regselect", e.getModifiers(),
                    new Object[] {r, getRegPlanes(r)});
            } else {
                postActionEvent("released", e.getModifiers());
            }
            regselect = false;
            break;
        case 504: // dragged
            // The position is tracked even outside drag mode because a region selection reads drgx
            // and drgy on release.
            drgx = e.getX();
            drgy = e.getY();
            if (dragmode) {
                v1 = this.unproject(e.getX(), e.getY(), dragz, new Vector3D());
                v1.sub(dragstart);
                postActionEvent("dragged", e.getModifiers(),
                    new Object[] {new Vector2D(drgx - prsx, drgy - prsy), v1});
            }
            break;
        case 507: // exited; also reports the position as a move
            postActionEvent("exited", e.getModifiers());
        case 503: // moved
            v1 = this.unproject(e.getX(), e.getY(), znear, new Vector3D());
            v2 = this.unproject(e.getX(), e.getY(), zfar, new Vector3D()).sub(v1);
            postActionEvent("moved", e.getModifiers(), new Object[] {new Vector2D(e.getX(), e.getY()), v1, v2});
            break;
        default:
            break;
        }
        // The event is consumed whatever its id before the superclass handles it.
        e.consume();
        return super.processMouseEvent(e);
    }

    /** Start selecting region. (Not ray select.)*/
    public void startRegSelect() {
        regselect = true;
    }

    public void startDrag(Vector3D v, float t) {
        dragmode = true;
        dragstart.set(v);
        // dragz is replaced by the projected depth of v, so unprojecting at dragz stays on the
        // screen-parallel plane through v.
        dragz = (float) (znear + t*(zfar - znear));
        this.project(v.x, v.y, v.z, tmpVec1);
        this.unproject(tmpVec1.x, tmpVec1.y, tmpVec1.z, tmpVec2);
        dragz = tmpVec1.z;
    }

    public Vector3D getDragVec(float vx, float vy, Vector3D out) {
        // vx and vy are offsets from the press point, matching the screen delta sent with
        // "dragged".
        this.unproject(vx + prsx, vy + prsy, dragz, out);
        out.sub(dragstart);
        return out;
    }

    public Plane[] getRegPlanes(Rect2D r) {
        if (!proj) {
            Plane p[] = new Plane[4];
            Vector3D n;
            // transform0 maps direction vectors through invmat, giving the screen up and right
            // axes as plane normals; the planes pass through opposite corners of the rectangle at
            // depth 0.
            n = new Vector3D(0,1,0).transform0(this.invmat);
            Vector3D n2 = new Vector3D(1,0,0).transform0(this.invmat);
            p[0] = new Plane();
            p[0].setParam(n, (unproject(r.x + r.w, r.y + r.h, 0, tmpVec1)));
            p[1] = new Plane();
            p[1].setParam(n2, (unproject(r.x + r.w, r.y + r.w, 0, tmpVec1)));
            p[2] = new Plane();
            p[2].setParam(n.scale(-1), (unproject(r.x, r.y, 0, tmpVec1)));
            p[3] = new Plane();
            p[3].setParam(n2.scale(-1), (unproject(r.x, r.y, 0, tmpVec1)));
            return p;
        } else {
            Plane p[] = new Plane[6];
            for(int i = 0; i < 6; i++) p[i] = new Plane();

            double fovRad = fovy / 180 * Math.PI;
            Math.tan(fovRad);
            double fotyi = 1 / Math.tan(fovRad * 0.5);

            float aspect = bnd.w/bnd.h;
            float tanHalf = (float) Math.tan(fovRad * 0.5);
            float cot = (float) fotyi;
            // These normalize (0, cot, -1) and (cot, 0, -aspect); with fovy 40, cot is about 2.747
            // and invLenUnit about 1/2.924, or 0.342.
            float invLenUnit = (float) (1 / Math.sqrt(fotyi * fotyi + 1));
            float invLenAspect = (float) (1 / Math.sqrt(fotyi * fotyi + aspect*aspect));

            Matrix m = tmpMat;
            m.set(this.mdlmat);

            Vector3D n;
            n = tmpVec1;
            // Side plane normals are built in view terms, turned by mdlmat and anchored at pos.
            n.set(cot * invLenAspect, 0, -aspect * invLenAspect).transform0(m);
            p[0].setParam(n, this.pos);
            n.set(-cot * invLenAspect, 0, -aspect * invLenAspect).transform0(m);
            p[1].setParam(n, this.pos);
            n.set(0, cot * invLenUnit, -1 * invLenUnit).transform0(m);
            p[2].setParam(n, this.pos);
            n.set(0, -cot * invLenUnit, -1 * invLenUnit).transform0(m);
            p[3].setParam(n, this.pos);

            // The far and near planes lie along rot's Z vector at zfar and znear from pos, with
            // the near normal flipped.
            n = this.rot.getZV(tmpVec2);
            tmpVec1.set(n).scale(this.zfar).add(this.pos);
            p[4].setParam(n, tmpVec1);

            tmpVec1.set(n).scale(this.znear).add(this.pos);
            p[5].setParam(n.scale(-1), tmpVec1);

            return p;
        }
    }

    float unused = 0;
    /**
     * Overwrites io with its own projection.
     */
    public Vector3D project(Vector3D io) {
        return this.project(io.x, io.y, io.z, io);
    }

    /**
     * Project a 3d point into canvas space.
     * Including MODEL matrix, PROJECTION matrix, viewport.
     */
    public Vector3D project(float x, float y, float z, Vector3D out) {
        out.set(x,y,z);
        // The point goes through mdlmat, then prjmat, and is divided by w to reach normalized
        // coordinates.
        out.transform(this.mdlmat);
        float w = prjTransform(out, this.prjmat);
        out.scale(1/w);
        out.x = (1 + out.x)*0.5f*bnd.w;
        // y is flipped so that normalized 1 lands at pixel 0 at the top and -1 at bnd.h; x 0 lands
        // at bnd.w/2.
        out.y = (1 - (1+out.y)*0.5f)*bnd.h;
        // Depth is mapped linearly from -1..1 to znear..zfar, the same scale unproject expects.
        out.z = (float) (znear + (out.z*0.5f + 0.5f) * (zfar - znear));
        return out;
    }

    /**
     * Treats e as column-major with translation in e[12..14]; v is changed in place and w is
     * returned for the caller to divide by.
     */
    public static final float prjTransform(Vector3D v, Matrix m) {
        float f[] = m.e;
        float newx = f[0] * v.x + f[4] * v.y + f[ 8] * v.z + f[12];
        float newy = f[1] * v.x + f[5] * v.y + f[ 9] * v.z + f[13];
        float newz = f[2] * v.x + f[6] * v.y + f[10] * v.z + f[14];
        float neww = f[3] * v.x + f[7] * v.y + f[11] * v.z + f[15];
        v.x = newx;
        v.y = newy;
        v.z = newz;
        return neww;
    }

    public Vector3D unproject(float x, float y, float z, Vector3D out) {
        // Inverts project's mapping: pixel 0 gives -1 and bnd.w gives 1, and z equal to znear or
        // zfar gives -1 or 1, before invmat and the w divide.
        out.x = (x * 2)/bnd.w - 1;
        out.y = ((bnd.h - y) * 2)/bnd.h - 1;
        out.z = (z - znear)/(zfar - znear) * 2 - 1;
        float w = prjTransform(out, invmat);
        return out.scale(1/w);
    }

}
