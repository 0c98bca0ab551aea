/*
 * A command-line tool that extracts images embedded in the library of .kwt or .cnt layout files.
 * main sets the default externalizer, initialises KWT and passes each path argument to export. For
 * each GLImage entry, export writes an externalized .agi file and a .png file into a directory
 * beside the input. Other file types and libraries with no images print a message and are skipped.
 */
package tool;

import ga2.data.AmpedExternalizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import raldelin.gfx.img.GLImage;
import raldelin.io.Externalizer;
import raldelin.io.ExternalizerOutputStream;
import raldelin.kwt.ContainerData;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.KWTStructHolder;
import raldelin.kwt.Library;
import raldelin.util.PNGExporter;

/**
	[kwt/cntからライブラリに埋め込まれたイメージを抜き出す...　]
*/
public class EmbeddedImageExporter {

	private static final String EXT_KWT = ".kwt";
	private static final String EXT_CNT = ".cnt";
	private static final String EXT_AGI = ".agi";
	private static final String EXT_PNG = ".png";

	public static void export(File in)throws IOException,ClassNotFoundException {
		String fname = in.getName();
		Library lib;
		System.out.print("["+in.getPath()+"]...");
		if(fname.endsWith(EXT_KWT)){
			KWTStructHolder holder = KWTStruct.readKWTStructHolder(in.getPath());
			lib = holder.getKWTStruct().getLibrary();

		}else if(fname.endsWith(EXT_CNT)){
			ContainerData cnt = ContainerData.readContainerData(in.getPath());
			// A .cnt file has no library of its own, so its container data is placed into an
			// embedded library built over the base library.
			KWTStruct.EmbeddedLibrary embeddedLib = new KWTStruct.EmbeddedLibrary(KWTManager.getBaseLibrary());
			cnt.privateToEmbeddedLibrary(embeddedLib);
			lib = embeddedLib;
		}else{
			System.out.println("ng. not support");
			return;
		}

		Hashtable<?,?> images = lib.getImages();
		if(images.isEmpty()){
			System.out.println("nothing image.");
			return;
		}

		// The output directory is named after the file with dots replaced, so "menu.kwt" produces
		// a directory "menu_kwt" in the same folder. An existing directory is reused.
		File outDir = new File(in.getParent(),fname.replace('.','_'));
		if(!outDir.isDirectory()){
			if(!outDir.mkdir()){
				System.out.println("\n mkdir failed. ["+outDir.getPath()+"]");
				return;
			}
			System.out.print("\n  mkdir["+outDir.getPath()+"]");
		}
		System.out.println();

		int count = 0;
		for(Object key : images.keySet()){
			Object image = images.get(key);
			if(image instanceof GLImage){
				// Keys are cast to String, and colons become underscores, so key "a:b" gives
				// a_b.agi and a_b.png.
				String name = ((String)key).replace(':','_');

				File agi = new File(outDir,name+EXT_AGI);
				System.out.print("  create["+agi.getPath()+"]...");
				FileOutputStream fos = new FileOutputStream(agi);
				ExternalizerOutputStream eos = new ExternalizerOutputStream(fos);
				// The stream is closed even if writing fails, and the exception then ends this
				// file's export.
				try{
					eos.writeObject(image);
				}finally{
					eos.close();
				}
				System.out.println("ok!");
				count++;

				File png = new File(outDir,name+EXT_PNG);
				System.out.print("  create["+png.getPath()+"]...");
				PNGExporter.export((GLImage)image,png);
				System.out.println("ok!");
				// count goes up by two for each image, one for each file written. Entries that are
				// not GLImage are neither written nor counted.
				count++;
			}
		}
		System.out.println("-> "+count+" files created.");
	}

	public static void convert(String[] args){
		for(String path : args){
			try{
				File file = new File(path);
				// Paths that cannot be read are skipped without a message. Exceptions print a
				// stack trace, and the remaining paths are still processed.
				if(file.canRead())
					export(file);
			}catch(IOException ex){
				ex.printStackTrace();
			}catch(ClassNotFoundException ex){
				ex.printStackTrace();
			}
		}
	}

	public static void main(String[] args){
		System.out.println("Embedded Image Export...");
		// This is set first, before any file is read or written by convert.
		Externalizer.setDefault(AmpedExternalizer.getExternalizer());
		// Reading a layout needs the KWT library (fonts of text figures, the base library of a
		// .cnt).
		ga2.client.GetAmped2.initKWT(false, false);
		convert(args);
	}
}
