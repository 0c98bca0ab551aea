package raldelin.tool.scp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import raldelin.geom.Vector3D;
import raldelin.scp.KClass;
import raldelin.scp.KFrame;
import raldelin.scp.KScript;

public class CodeBuilderTest {
	/** Compiles src as the editors do and runs its method run to the end. */
	private static KScript run(String src) {
		KClass kc = CodeBuilder.compile(src);
		assertNotNull(kc);
		KScript ks = kc.newInstance();
		KFrame f = KFrame.start(ks, "run");
		for (int i = 0; i < 10 && f != null && f != KFrame.STOPPED; i++) {
			f = KFrame.exec(f);
		}
		return ks;
	}

	@Test
	public void compiledClassWithFieldsMethodsLoopsAndCallsRuns() {
		KScript ks = run("import java.lang.*;\n"
			+ "int total;\n"
			+ "int fact;\n"
			+ "float half;\n"
			+ "String text;\n"
			+ "int start = 100;\n"
			+ "int[] squares;\n"
			+ "\n"
			+ "int square(int n){\n"
			+ "\treturn n * n;\n"
			+ "}\n"
			+ "\n"
			+ "int factorial(int n){\n"
			+ "\tint r = 1;\n"
			+ "\twhile(n > 1){\n"
			+ "\t\tr = r * n;\n"
			+ "\t\tn--;\n"
			+ "\t}\n"
			+ "\treturn r;\n"
			+ "}\n"
			+ "\n"
			+ "void run(){\n"
			+ "\tint i;\n"
			+ "\tfor(i = 1; i <= 4; i++){\n"
			+ "\t\ttotal += square(i);\n"
			+ "\t}\n"
			+ "\tsquares = getIntArray(5);\n"
			+ "\tfor(i = 0; i < 40; i++)\n"
			+ "\t\tsquares[i % 5] = square(i % 5);\n"
			+ "\tfact = factorial(5);\n"
			+ "\thalf = total / 4.0f;\n"
			+ "\ttext = \"n=\" + fact;\n"
			+ "}\n");

		assertEquals(30, ks.getField("total").i);
		assertEquals(120, ks.getField("fact").i);
		assertEquals(7.5f, ks.getField("half").f, 0f);
		assertEquals("n=120", ks.getField("text").o);
		assertEquals(100, ks.getField("start").i);
		assertArrayEquals(new int[] { 0, 1, 4, 9, 16 }, (int[]) ks.getField("squares").o);
	}

	@Test
	public void branchesLabelsAndOperatorsKeepTheirMeaning() {
		KScript ks = run("constants raldelin.scp.CodeConstants;\n"
			+ "int evens, odds, other, nested, sel, neg, cast, jumps, prec, steps, skipped;\n"
			+ "boolean flag;\n"
			+ "int pick(int k){\n"
			+ "\tswitch(k){\n"
			+ "\tcase 1:\n"
			+ "\t\treturn 10;\n"
			+ "\tcase 2:\n"
			+ "\tcase 3:\n"
			+ "\t\treturn 20;\n"
			+ "\tdefault:\n"
			+ "\t\treturn 30;\n"
			+ "\t}\n"
			+ "}\n"
			+ "void run(){\n"
			+ "\tint i, j;\n"
			+ "\tfor(i = 0; i < 10; i++){\n"
			+ "\t\tif(i == 7) break;\n"
			+ "\t\tif(i % 2 == 0 && i != 4) evens++;\n"
			+ "\t\telse if(i == 4 || i > 100) other++;\n"
			+ "\t\telse odds++;\n"
			+ "\t}\n"
			+ "\touter:\n"
			+ "\tfor(i = 0; i < 3; i++){\n"
			+ "\t\tfor(j = 0; j < 3; j++){\n"
			+ "\t\t\tif(j == 2) break;\n"
			+ "\t\t\tif(i == 2) break outer;\n"
			+ "\t\t\tnested++;\n"
			+ "\t\t}\n"
			+ "\t}\n"
			+ "\tfor(i = 0; i < 6; i++){\n"
			+ "\t\tsteps++;\n"
			+ "\t\tif(i % 3 == 1) continue;\n"
			+ "\t\tskipped += i;\n"
			+ "\t}\n"
			+ "\tsel = pick(1) + pick(3) + pick(9);\n"
			+ "\tflag = !(sel > 100) && sel == 60;\n"
			+ "\tneg = -sel + ~0;\n"
			+ "\tcast = (int)(sel * 0.25f);\n"
			+ "\tprec = 2 + 3 * 4 - 10 / 5 - (1 << 3) == 4 ? 7 : 9;\n"
			+ "\ti = 0;\n"
			+ "\tagain:\n"
			+ "\ti++;\n"
			+ "\tif(i < 5) goto again;\n"
			+ "\tjumps = i;\n"
			+ "}\n");

		assertEquals(3, ks.getField("evens").i);
		assertEquals(3, ks.getField("odds").i);
		assertEquals(1, ks.getField("other").i);
		assertEquals(4, ks.getField("nested").i);
		assertEquals(6, ks.getField("steps").i);
		assertEquals(10, ks.getField("skipped").i);
		assertEquals(60, ks.getField("sel").i);
		assertEquals(1, ks.getField("flag").i);
		assertEquals(-61, ks.getField("neg").i);
		assertEquals(15, ks.getField("cast").i);
		assertEquals(7, ks.getField("prec").i);
		assertEquals(5, ks.getField("jumps").i);
	}

	/** && and || as a loop's condition, and nested in an if's */
	@Test
	public void shortCircuitConditionsLoopAndBranch() {
		KScript ks = run("import java.lang.*;\n"
			+ "int n;\n"
			+ "int m;\n"
			+ "void run(){\n"
			+ "\twhile(n < 3 && n >= 0){\n"
			+ "\t\tn++;\n"
			+ "\t}\n"
			+ "\tif((n == 3 && m == 0) || m == 5){\n"
			+ "\t\tm = 1;\n"
			+ "\t}\n"
			+ "}\n");
		assertEquals(3, ks.getField("n").i);
		assertEquals(1, ks.getField("m").i);
	}

	/** a switch with no default runs no group for an unmatched key, and continue in it goes on with the loop */
	@Test
	public void switchWithoutDefaultAndContinueInLoop() {
		KScript ks = run("int hits, rest;\n"
			+ "void run(){\n"
			+ "\tint i;\n"
			+ "\tfor(i = 0; i < 5; i++){\n"
			+ "\t\tswitch(i){\n"
			+ "\t\tcase 2:\n"
			+ "\t\t\tcontinue;\n"
			+ "\t\tcase 3:\n"
			+ "\t\t\thits += 10;\n"
			+ "\t\t}\n"
			+ "\t\trest++;\n"
			+ "\t}\n"
			+ "}\n");
		assertEquals(10, ks.getField("hits").i);
		assertEquals(4, ks.getField("rest").i);
	}

	/** ++ and -- on an object's field store the new value and yield the right one */
	@Test
	public void objectFieldIncrementAndDecrement() {
		KScript ks = run("import raldelin.geom.*;\n"
			+ "Vector3D v;\n"
			+ "float old;\n"
			+ "void run(){\n"
			+ "\tv = V(1.0f, 2.0f, 0.0f);\n"
			+ "\tv.x++;\n"
			+ "\told = v.y--;\n"
			+ "}\n");
		Vector3D v = (Vector3D) ks.getField("v").o;
		assertEquals(2f, v.x, 0f);
		assertEquals(1f, v.y, 0f);
		assertEquals(2f, ks.getField("old").f, 0f);
	}

	/** an init that returns a value fails to compile instead of giving a class without its methods */
	@Test
	public void initWithAReturnTypeIsACompileError() {
		assertNull(CodeBuilder.compile("int n;\n"
			+ "int init(){\n"
			+ "\treturn 1;\n"
			+ "}\n"
			+ "void run(){\n"
			+ "\tn = 2;\n"
			+ "}\n"));
	}

	/** an interrupt handler at a label before its on statement runs as one after it does */
	@Test
	public void onToAnEarlierOrALaterLabelRunsThatHandler() {
		for (boolean before : new boolean[] { true, false }) {
			String handler = "\tfirst:\n\thit = 1;\n\treturn;\n";
			KScript ks = CodeBuilder.compile("int hit;\n"
				+ "void run(){\n"
				+ "\tint i;\n"
				+ (before ? "\tgoto start;\n" + handler + "\tstart:\n" : "")
				+ "\ton interrupt goto first;\n"
				+ "\twhile(i >= 0) i = 1;\n"
				+ (before ? "" : handler)
				+ "}\n").newInstance();
			KFrame f = KFrame.exec(KFrame.start(ks, "run"));
			f.stopAll();
			assertEquals("handler " + (before ? "before" : "after"), 1, ks.getField("hit").i);
		}
	}
}
