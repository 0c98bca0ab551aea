/*
 * Extends MotionData with a model name, the ModelData it resolves to and one base matrix per part.
 * On resource event 1 the superclass runs first, and then the model is looked up by name through
 * the resource reference; if the name is not found, the previous model is kept. The stream appends
 * the name and partsnum matrices after the superclass data.
 */
package raldelin.data;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Matrix;
import raldelin.geom.Rect3D;
import raldelin.gfx.StaticModel;
import raldelin.io.Resource;

/*
 * required reference : model data
 * 
 */
public class SkinData extends MotionData {

	public static final long serialVersionUID = 1L;

	public String modelname = "";
	public ModelData model;
	public Matrix[] basemat;

	public SkinData() {
	}

	public SkinData(ModelData d) {
		model = d;
	}

	@Override
	public void contentUpdate(int event, Resource r) {
		super.contentUpdate(event,r);
		switch(event){
		case 1:
			Resource mr = ref.getResource(modelname);
			if ( mr == null ) return;
			ModelData md = (ModelData) mr.getContent();
			model = md;
			break;
		}
	}

		
	public StaticModel getModel() {
		return new StaticModel(model);
	}

	@Override
	public Rect3D getBounds(final Rect3D r, final Matrix mx) {
		// With no model linked, an all-zero box is returned.
		if (model == null) {
			return r.set(0, 0, 0, 0, 0, 0);
		}
		return model.getBounds(r, mx);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);

		out.writeUTF(modelname);
		for ( int i = 0; i < partsnum; i++ ){
			basemat[i].writeExternal(out);
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);

		modelname = in.readUTF();
		basemat = new Matrix[partsnum];
		for ( int i = 0; i < partsnum; i++ ){
			basemat[i] = new Matrix();
			basemat[i].readExternal(in);
		}
	}
}
