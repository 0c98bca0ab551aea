package raldelin.geom;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * 圆柱体,其基本逻辑单元.
 */
public class Cylinder extends Sphere {

    /**
     * 高度
     */
    public float height;
    /**
     * 内径.如果大于0,会是一个中空的圆柱体
     */
    public float inr;

    /**
     * 构造函数,空值.
     */
    public Cylinder() {
    }

    /**
     * 构造函数,指定参数.
     * 
     * @param v 底面中心的位置.
     */
    public Cylinder(Vector3D v) {
        // The base centre is stored by Sphere, and height and inr start at 0, giving a flat, solid
        // cylinder until set is called.
        super(v);
        this.height = 0;
        this.inr = 0;
    }

    /**
     * 构造函数,指定参数.
     * 
     * @param X 底面中心位置x坐标.
     * @param Y 底面中心位置y坐标.
     * @param Z 底面中心位置z坐标.
     */
    public Cylinder(float X, float Y, float Z) {
        super(X, Y, Z);
        this.height = 0;
        this.inr = 0;
    }

    /**
     * 构造函数,指定参数.
     * 
     * @param X 底面中心位置x坐标.
     * @param Y 底面中心位置y坐标.
     * @param Z 底面中心位置z坐标.
     * @param height 整个圆柱体的高度,可以为负数,与Y轴重合.
     * @param r 底圆半径
     * @param inr 内径.如果大于0,会是一个中空的圆柱体.
     * @see #set(float, float, float, float, float, float)
     */
    public Cylinder(float X, float Y, float Z, float height, float r,
            float inr) {
        set(X, Y, Z, height, r, inr);
    }

    /**
     * 构造函数,指定参数.
     * 
     * @param X 底面中心位置x坐标.
     * @param Y 底面中心位置y坐标.
     * @param Z 底面中心位置z坐标.
     * @param height 整个圆柱体的高度,可以为负数,与Y轴重合.
     * @param r 底圆半径
     * @see #set(float, float, float, float, float)
     */
    public Cylinder(float X, float Y, float Z, float height, float r) {
        set(X, Y, Z, height, r);
    }

    /**
     * 构造函数,指定参数.
     * 
     * @param p 底面中心的位置.
     * @param height 整个圆柱体的高度,可以为负数,与Y轴重合.
     * @param r 底圆半径
     * @param inr 内径.如果大于0,会是一个中空的圆柱体.
     * @see #set(Vector3D, float, float, float)
     */
    public Cylinder(Vector3D p, float height, float r, float inr) {
        set(p, height, r, inr);
    }

    /**
     * 构造函数,指定参数.
     * 
     * @param p 底面中心的位置.
     * @param height 整个圆柱体的高度,可以为负数,与Y轴重合.
     * @param r 底圆半径
     * @see #set(Vector3D, float, float)
     */
    public Cylinder(Vector3D p, float height, float r) {
        set(p, height, r);
    }

    /**
     * 设置参数.
     * 
     * @param X 底面中心位置x坐标.
     * @param Y 底面中心位置y坐标.
     * @param Z 底面中心位置z坐标.
     * @param height 整个圆柱体的高度,可以为负数,与Y轴重合.
     * @param r 底圆半径
     * @return this.
     * @see #set(float, float, float, float, float, float)
     */
    final public Cylinder set(float X, float Y, float Z, float height, float r) {
        // An inner radius of 0 means the cylinder is solid, not hollow.
        return set(X, Y, Z, height, r, 0);
    }

    /**
     * 设置参数.
     * 
     * @param p 底面中心的位置.
     * @param height 整个圆柱体的高度,可以为负数,与Y轴重合.
     * @param r 底圆半径
     * @return this.
     * @see #set(Vector3D, float, float, float)
     */
    final public Cylinder set(Vector3D p, float height, float r) {
        // As above, inr is 0, so the result is a solid cylinder.
        return set(p, height, r, 0);
    }

    /**
     * 设置参数.
     * 
     * @param X 底面中心位置x坐标.
     * @param Y 底面中心位置y坐标.
     * @param Z 底面中心位置z坐标.
     * @param height 整个圆柱体的高度,可以为负数,与Y轴重合.
     * @param r 底圆半径
     * @param inr 内径.如果大于0,会是一个中空的圆柱体.
     * @return this.
     */
    final public Cylinder set(float X, float Y, float Z, float height, float r,
            float inr) {
        // Sphere keeps the base centre and the outer radius r; only height and inr are stored
        // here.
        super.set(X, Y, Z, r);
        this.height = height;
        this.inr = inr;
        return this;
    }

    /**
     * 设置参数.
     * 
     * @param p 底面中心的位置.
     * @param height 整个圆柱体的高度,可以为负数,与Y轴重合.
     * @param r 底圆半径
     * @param inr 内径.如果大于0,会是一个中空的圆柱体.
     * @return this.
     * @see Sphere#set(Vector3D, float)
     */
    final public Cylinder set(Vector3D p, float height, float r, float inr) {
        super.set(p, r);
        this.height = height;
        this.inr = inr;
        return this;
    }

    /**
     * 设置参数.
     * 
     * @param p 参考值,将复制其中的参数.
     * @return this.
     * @see #set(Vector3D, float, float, float)
     */
    final public Cylinder set(Cylinder p) {
        set(p, p.height, p.r, p.inr);
        return this;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The stream order is Sphere's fields, then height, then inr. readExternal must read them
        // in exactly this order, or data already written will load into the wrong fields.
        super.writeExternal(out);
        out.writeFloat(height);
        out.writeFloat(inr);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException,
    ClassNotFoundException {
        // This mirrors writeExternal: Sphere's fields first, then height, then inr.
        super.readExternal(in);
        height = in.readFloat();
        inr = in.readFloat();
    }

    @Override
    public String toString() {
        // This appends to Sphere's text, so the position and radius are printed first.
        return super.toString() + ", height = " + height + ", inr = " + inr;
    }
}
