/*
 * Draws a skinned mesh by loading one matrix per joint into weight-matrix slots and then letting a
 * wrapped StaticModel render its vertices. init reads the SkinData from motion and allocates the
 * matrix and weight-slot arrays, and setStaticModel then maps joint names to weight IDs. So init
 * (or setSkinData) must run before setStaticModel. At draw time each joint's current matrix is
 * combined with its base matrix from the SkinData, and the mesh itself is drawn by the
 * StaticModel.
 */
package raldelin.gfx;

import raldelin.data.SkinData;
import raldelin.geom.Matrix;
import raldelin.geom.Rect3D;

/**
 骨変形を行うモデル用のKModel実装クラスです
*/

public class SkinModel extends JointModelBase {

    StaticModel model;
    SkinData skindata;
    Matrix[] mat;
    /**
     * Weight-slot index per joint, parallel to mat. A negative value makes draw skip that joint.
     */
    int[] wid;

    /**
     * Scratch matrix shared by every SkinModel. Its contents are only meaningful within one loop
     * step of draw.
     */
    static final Matrix tmpMatrix=new Matrix();

    public SkinModel() {}

    public SkinModel ( SkinData sd ) {
        super(sd);
        skindata=sd;
        model=sd.getModel();
        attr=model.attr;
        for (int l=0;l<wid.length;l++) {
            // Looks each joint up by part name in the level-0 ModelData of the static model, so
            // all LOD levels share one joint-to-weight mapping.
            wid[l]=model.getModelData(0).getWeightID(skindata.parts[l].name);
        }
    }

    @Override
    public void init() {
        super.init();
        // motion must already hold a SkinData, otherwise this cast throws.
        skindata=(SkinData)motion;
        mat=new Matrix[skindata.partsnum];
        // A new wid array starts at all zeros, so every joint maps to slot 0 until setStaticModel
        // fills in the real IDs.
        wid=new int[skindata.partsnum];

        for (int l=0;l<skindata.partsnum;l++) {
            // Stores references to the joint matrices, not copies, so setMatrices and getMatrices
            // act on the joints' own matrices.
            mat[l]=joint[l].matrix;
        }
    }

    /** SkinDataをセットします*/

    public void setSkinData ( SkinData d ) {

        // motion is set first because init reads it back.
        motion=d;
        skindata=d;

        init();
    }

    /** StaticModelをセットします*/

    public void setStaticModel ( StaticModel m ) {

        model=m;
        attr=m.attr;
        // Relies on init having already sized wid to the number of parts.
        for (int l=0;l<wid.length;l++) {
            wid[l]=m.getModelData(0).getWeightID(skindata.parts[l].name);
        }
    }

    /** SkinDataを返します */

    public SkinData getSkinData () {
        return skindata;
    }

    /** テクスチャ等をリソースに登録します*/

    @Override
    public boolean register(GLGraphics g) {
        if (model!=null) model.register(g);
        return true;
    }

    /** テクスチャ等をリソースから破棄します*/

    @Override
    public void unregister(GLGraphics g) {
        if (model!=null) model.unregister(g);
    }

    /** 変換に用いるMatrixをセットします*/

    public void setMatrices ( Matrix[] m ) {

        for (int l=0;l<m.length;l++) {
            // Copies values into the joint matrices. m may be shorter than mat, and any remaining
            // entries are left unchanged.
            mat[l].set(m[l]);
        }
    }

    /** 変換に用いるMatrixを返します*/

    public Matrix[] getMatrices () {
        return mat;
    }

    /** 描画します*/

    @Override
    public void draw (Scene s,GLGraphics g) {

        if (model==null) return;

        for (int l=0;l<mat.length;l++) {
            // The joint has no weight in the mesh, so no slot is loaded for it.
            if (wid[l]<0) continue;
            // Joint matrix multiplied by the part's base matrix. For example, with wid[l]=2 the
            // product goes into matrix mode 22.
            Matrix m=tmpMatrix.set(mat[l]).mult34(skindata.basemat[l]);
            // weight matrix modes start at 20
            g.kglMatrixMode(20+wid[l]);
            g.kglLoadMatrix(m.e);
        }
        // Switches back to the modelview stack so the matrix calls inside model.draw do not land
        // in a weight slot.
        g.kglMatrixMode(GLConstants.GL_MODELVIEW);

        model.draw (s,g);
    }

    public Matrix[] getJointMatrices () {
        return mat;
    }

    @Override
    public int numElement () {
        // Exposes the wrapped StaticModel as the only child element, at index 0.
        return 1;
    }

    @Override
    public KGLModel elementAt (int i) {
        if (i!=0) return null;
        return model;
    }

    @Override
    public Rect3D getModelBounds(Rect3D r, Matrix m) {
        // Bounds come from the SkinData, not from the mesh vertices, so they follow the skeleton.
        return skindata.getBounds(r,m);
    }

    @Override
    public KGLModel getSnapShot() {
        // The copy takes a snapshot of the mesh and shares this model's motion. init then
        // allocates fresh arrays, and the current joint matrices and weight slots are copied into
        // them by value.
        SkinModel m=new SkinModel();
        m.model=(StaticModel)this.model.getSnapShot();
        m.motion=this.motion;
        m.init();
        m.attr.set(attr);
        for (int l=0;l<motion.partsnum;l++) {
            m.mat[l].set(mat[l]);
            m.wid[l]=wid[l];
        }
        m.lastframe=0;
        return m;
    }
}
