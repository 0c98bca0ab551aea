/*
 * Lists the textures in a stage resource's tex folder that no model used by the stage's motions
 * refers to, and deletes them when -rem is given. Every tex entry starts as a candidate, and each
 * face texture reached through the .mot files removes its match from the set. Whatever remains is
 * reported as unused.
 */
package tool;

import ga2.data.AmpedExternalizer;

import java.util.HashSet;

import raldelin.data.ModelData;
import raldelin.data.MotionData;
import raldelin.io.Externalizer;
import raldelin.io.Resource;
import raldelin.util.ResourceManager;

public class StageTextureOptimizer{

	public static void main(String[] args)throws Exception{
		int index=0;
		boolean removetex = false;
		// Leading -rem words set the flag, and index stops at the first other argument, which
		// names the stage resource.
		for(index=0; index<args.length; index++){
			if(args[index].equals("-rem")) removetex = true;
			else break;
		}

		Externalizer.setDefault(AmpedExternalizer.getExternalizer());
		ResourceManager.addPath("resource");

		process(ResourceManager.getResource(args[index]), removetex);
	}
	
	static void process(Resource r, boolean removetex)throws Exception{
		HashSet<Resource> texset = new HashSet<Resource>();
		Resource[] texr = r.getResource("tex").getList();
		for(int i=0; i<texr.length;i++) texset.add(texr[i]);
		Resource[] motr = r.getList();

		for(int i=0; i<motr.length; i++){
			if(motr[i].getName().endsWith(".mot")){
				MotionData mot = (MotionData)motr[i].getContent();
				for(int j=0; j<mot.partsnum; j++){
					Resource mdr = r.getResource(mot.parts[j].name);
					// Motion parts with no matching resource are skipped.
					if(mdr==null) continue;
					ModelData md = (ModelData)mdr.getContent();
					for(int k=0; k<md.facenum; k++){
						// A face's texture name is resolved relative to its model's resource.
						Resource tr = mdr.getResource(md.face[k].texture);
						if(tr==null) continue;
						// remove returns true only the first time a texture is matched, so each
						// used texture is printed once.
						if(texset.remove(tr)){
							System.out.println("used : "+tr.getPath());
						}
					}
				}
			}
		}
		texr = texset.toArray(new Resource[texset.size()]);
		System.out.println(" unused textures : "+texr.length);
		for(int i=0; i<texr.length; i++){
			System.out.println("  "+texr[i].getPath());
			if(removetex) texr[i].delete();
		}
	}
}
