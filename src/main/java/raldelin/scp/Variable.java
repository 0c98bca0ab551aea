/*
 * Holds one script variable as an object, int and float slot.
 */
package raldelin.scp;

public class Variable {
	public Object o;
	public int i;
	public float f;
	void store(Variable v) {
		o=v.o;
		i=v.i;
		f=v.f;
	}
}
