/*
 * Holds preview coordinates for items, each entry keyed by a kind and id pair, and stores the
 * whole array as one serialized object. Lookups scan the array in order and return a new
 * three-float array with the first matching entry's x, y and z, so a caller can change the result
 * without touching the stored entry.
 */
package ga2.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ItemPreviewPositionData implements Externalizable
{
	public PreviewPosition previewpos[];

	/**
	 * Returns null when no array is set or no entry matches. When two entries share a key, the one
	 * nearer the start of the array wins.
	 */
	public float[] get(int kind, int id)
	{
		if(previewpos == null)
			return null;
		for (int i = 0; i < previewpos.length; i++)
		{
			if(kind == previewpos[i].kind && id == previewpos[i].id)
				return new float[]{previewpos[i].x, previewpos[i].y, previewpos[i].z};
		}
		return null;
	}

	public static PreviewPosition preview(int kind, int id, float x, float y, float z)
	{
		return new PreviewPosition(kind, id, x, y, z);
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(previewpos);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		previewpos = (PreviewPosition[])in.readObject();
	}


	
	/**
	 * Written as two ints followed by three floats, and readExternal reads them back in that same
	 * order.
	 */
	public static class PreviewPosition implements Externalizable
	{
		public int kind;
		public int id;
		public float x;
		public float y;
		public float z;

		/**
		 * Externalizable deserialization needs this public no-argument constructor.
		 */
		public PreviewPosition()
		{
		}
	
		public PreviewPosition(int _kind, int _id, float _x, float _y, float _z)
		{
			kind = _kind;
			id = _id;
			x = _x;
			y = _y;
			z = _z;
		}
	
		@Override
		public void writeExternal(ObjectOutput out) throws IOException
		{
			out.writeInt(kind);
			out.writeInt(id);
			out.writeFloat(x);
			out.writeFloat(y);
			out.writeFloat(z);
		}
	
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			kind = in.readInt();
			id = in.readInt();
			x = in.readFloat();
			y = in.readFloat();
			z = in.readFloat();
		}
	}
}
