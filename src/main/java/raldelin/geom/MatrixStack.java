/*
 * Saves and restores the inherited 16-float array e on a 32-slot stack; push when full and pop
 * when empty do nothing.
 */
package raldelin.geom;

public class MatrixStack extends Matrix {

    public final static int STACK_DEPTH = 32;
    float[] buf;
    int curs;

    public MatrixStack() {
        buf = new float[16*STACK_DEPTH];
    }

	public void push() {
        if (curs >= STACK_DEPTH) return;
        System.arraycopy(e,0,buf,curs++ *16,16);
    }

	public void pop() {
        if (curs <= 0) return;
        System.arraycopy(buf,--curs*16,e,0,16);
    }

}
