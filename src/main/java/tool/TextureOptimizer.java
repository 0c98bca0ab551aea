/*
 * Walks the resource tree named by the first argument and converts, in place, every .agi image
 * stored as an ArrayGLImage into a 256-colour CLUGLImage.
 */
package tool;

import ga2.data.AmpedExternalizer;

import raldelin.gfx.img.ArrayGLImage;
import raldelin.gfx.img.CLUGLImage;
import raldelin.gfx.img.ColorReducer;
import raldelin.io.Externalizer;
import raldelin.io.Resource;
import raldelin.util.ResourceManager;

public class TextureOptimizer
{
	public static void main(String[] args) throws Exception
	{
		int index = 0;

		// Set before process reads any content.
		Externalizer.setDefault(AmpedExternalizer.getExternalizer());
		ResourceManager.addPath("resource");
		process(ResourceManager.getResource(args[index]), 0);
	}

	static void process(Resource r, int depth) throws Exception
	{
		// Depths 0 to 5 are visited and deeper entries are skipped.
		if (depth > 5)
			return;
		if (r.isDirectory())
		{
			Resource[] list = r.getList();
			for (int i = 0; i < list.length; i++)
			{
				process(list[i], depth + 1);
			}
		}
		// Directories reach this check too, after their children are done.
		if (r.getName().endsWith(".agi"))
		{
			Object content = r.getContent();
			if (content instanceof CLUGLImage)
			{
				// Already palette-based, so it is left as it is.
				return;
			} else if (content instanceof ArrayGLImage)
			{
				ColorReducer cr = new ColorReducer();
				CLUGLImage converted = cr.convert((ArrayGLImage) content, 256);
				r.update(converted);
				System.out.println(r.getName() + " was converted to CLUGLImage....");
			}
		}
	}
}
