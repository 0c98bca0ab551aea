/*
 * Writes deserialized ModelData out as Wavefront OBJ text. convert reads each named file through
 * ExternalizerInputStream, builds an exporter that writes next to it with ".obj" appended, and
 * writes one group per face. main installs the default externalizer before any reads.
 */
package raldelin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashSet;

import raldelin.data.ModelData;
import raldelin.io.Externalizer;
import raldelin.io.ExternalizerInputStream;
import raldelin.io.RaldelinExternalizer;

public class ObjExporter {
	ModelData md;
	PrintStream out;

	public ObjExporter(ModelData m, File wf) throws IOException {
		md = m;
		out = new PrintStream(new FileOutputStream(wf));
	}

	public void export() throws IOException {
		for (int f = 0; f < md.facenum; f++) {
			writeFace(f);
		}
	}

	/**
	 * Each face gets its own "g 1" group with the face texture as material name, and every model
	 * point is written again as v and vt lines before the face's triangles.
	 */
	void writeFace(int fn) throws IOException {
		ModelData.Face f = md.face[fn];

		out.println("g 1");
		out.println("usemtl " + f.texture);
		for (int p = 0; p < md.pointnum; p++) {
			// Negating z mirrors the model along that axis.
			out.println("v " + md.pts[p].x + " " + md.pts[p].y + " " + (-md.pts[p].z));
		}
		for (int p = 0; p < md.pointnum; p++) {
			out.println("vt " + md.pts[p].u + " " + md.pts[p].v);
		}
		for (int n = 0; n < f.num; n++) {
			// OBJ indices start at 1, so 0-based index 0 becomes 1; points write v and vt in the
			// same order, so one number serves both, giving for example "f 1/1/ 2/2/ 3/3/" with an
			// empty normal slot.
			int idx1 = f.idx[n * 3 + 0] + 1;
			int idx2 = f.idx[n * 3 + 1] + 1;
			int idx3 = f.idx[n * 3 + 2] + 1;
			out.println("f " + idx1 + "/" + idx1 + "/" + " " + idx2 + "/" + idx2 + "/" + " " + idx3 + "/" + idx3 + "/");
		}
	}

	/**
	 * Duplicates are found by trimmed name, but the untrimmed argument is opened; a file that
	 * fails is printed and left out of the total.
	 */
	public static void convert(final String[] args) {
		HashSet converted = new HashSet();
		System.out.println("Obj Export...");
		int oknum = 0;
		for (int l = 0; l < args.length; l++) {
			String tn = args[l].trim();
			if (converted.contains(tn))
				continue;
			converted.add(tn);
			System.out.print("model[" + tn + "]...");
			try {
				File f = new File(args[l]);
				File wf = new File(f.getParentFile(), f.getName() + ".obj");
				FileInputStream fis = new FileInputStream(f);
				ModelData md;
				try {
					ExternalizerInputStream eis = new ExternalizerInputStream(fis);
					md = (ModelData) eis.readObject();
				} finally {
					fis.close();
				}
				ObjExporter ex = new ObjExporter(md, wf);
				try {
					ex.export();
				} finally {
					ex.out.close();
				}
				System.out.println();
				oknum++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		System.out.println("total : " + oknum + " created.");
	}

	public static void main(final String[] main_args) throws IOException {
		Externalizer.setDefault(RaldelinExternalizer.getExternalizer());
		try {
			convert(main_args);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}

}
