/*
 * Copies a script model resource, and every resource its generation parameters point to, into a
 * folder under EXPORT_PATH named after the opened file. In log mode it prints the paths instead of
 * writing files. exportFile and exportLog read the path from the editor panel and call
 * exportScriptModelData. That method sets strfolder, parentpath and savepath, which later methods
 * read as shared state, so it must run first. genload walks the KGLGenerationData parameters,
 * recursing into nested script models and passing other content to exportTexture, which picks a
 * texture copier by content type; resource copies go through saveExport and saveResource.
 */
package tool.scm;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import raldelin.data.KGLGenerationData;
import raldelin.data.ModelData;
import raldelin.data.MorphData;
import raldelin.data.MotionData;
import raldelin.data.ParticleData;
import raldelin.data.ScriptModelData;
import raldelin.gfx.JointModelBase;
import raldelin.gfx.KGLModel;
import raldelin.io.Resource;
import raldelin.util.ResourceManager;

public class ScriptModelDataExporter{
	
	
	ScriptModelEditor.Panel panel;
	
	/**
	 * File name without its folder or extension; with parentpath and savepath it is recomputed on
	 * each export.
	 */
	String strfolder = "";
	String parentpath;
 	String savepath;

	public static final String EXPORT_PATH = "c:/amped2/scm_copy_export/";
 
	ScriptModelDataExporter(ScriptModelEditor.Panel panel){
		  this.panel=panel;
	}
	
	public void exportFile(){
		
		// An empty path field means no file is open, so nothing is exported.
		if(panel.file.getText().length()<=0)return;
		
 
		exportScriptModelData(false);
		
		System.out.println("");
		System.out.println( "Export Start\n");
		System.out.println("\nExportEnd");
	}
	public void exportLog(){
		
		if(panel.file.getText().length()<=0){
			System.out.println("NotFileOpen");
			return;
		}
		String work =  "";
		System.out.println(); 
		System.out.print( "[FileLog Start]\n\n"); 
		
		exportScriptModelData(true);

		System.out.print( "\n[LogEnd]");
				 
				
	}
	private void exportScriptModelData(boolean log){
		
		// For "/data/car.scm" this gives strfolder "car", parentpath "/data/" and savepath
		// EXPORT_PATH+"car/". The name must contain a dot: otherwise indexOf returns -1 and
		// substring throws. Only the first dot counts, so "car.v2.scm" gives "car".
		strfolder = panel.file.getText().substring(panel.file.getText().lastIndexOf('/')+1);
		strfolder = strfolder.substring(0,strfolder.indexOf('.'));
		parentpath = panel.file.getText().substring(0,panel.file.getText().lastIndexOf('/')+1);
		savepath = EXPORT_PATH+ strfolder+"/";
		
		// The content of this resource is cast to ScriptModelData at the end, so the opened file
		// must hold one.
		Resource r = Resource.open(panel.file.getText());
		Resource resDefaultView = null;
		if(panel.viewpanel.view.getText().length()>0){
			resDefaultView = Resource.open(panel.viewpanel.view.getText());
		}
		
		if(log){
			System.out.println(	panel.file.getText());
			exportLogDefaultView(resDefaultView);
		}else{
	 
			// Creates the export root and a copy of the source folder under "resource", so the
			// script model lands at savepath+"resource"+parentpath.
			File f = new File(EXPORT_PATH+strfolder);
			f.mkdirs();
			f = new File(EXPORT_PATH+strfolder+"/resource"+parentpath);
			f.mkdirs();

			saveExport(r, savepath+"resource"+parentpath);
			// Receives the script model resource itself; it reads the default view path from the
			// panel again.
			exportDefaultView(r);
		}
		genload((ScriptModelData)r.getContent(), savepath,log);
	}
	
	private void exportDefaultView(Resource r){
		
		// If the resource does not resolve to a KGLModel, nothing is copied, not even the default
		// view from the panel.
		KGLModel m = KGLModel.fromResource(r);

		if(m==null){
			return;
		}

		String jointpath = r.getPath();
		Resource r_path = ResourceManager.getResource(jointpath);
		// Keeps the trailing slash, so "/m/car.scm" gives "/m/", the folder mirrored under
		// "resource".
		jointpath = jointpath.substring(0,jointpath.lastIndexOf("/") + 1);
 
			saveExport(r_path, savepath+"resource"+jointpath);
 
		// Joint models also copy each motion part into a mirror of that part's own folder.
		if(m instanceof JointModelBase){
			JointModelBase jm = (JointModelBase)m;
			MotionData md = jm.getMotionData();
			for(int l=0; l<md.partsnum; l++){
				String partsfolder = md.parts[l].name;
				partsfolder = 	partsfolder.substring(0,partsfolder.lastIndexOf('/')+1);
				File f = new File(savepath+"resource"+partsfolder);
				f.mkdirs();
				saveExport(ResourceManager.getResource(md.parts[l].name), savepath+"resource"+partsfolder);				
			}
		}
		
		//default_view
		String str =	panel.viewpanel.view.getText();
		// The default view is copied and then passed to exportTexture, so its textures or parts
		// come along.
		if(str.length() >0){
			String deffolder = str.substring(0,str.lastIndexOf('/')+1);
			
			r = ResourceManager.getResource(str);
			if(r!=null){
				File f = new File(EXPORT_PATH+strfolder+"/"+"resource"+	deffolder);
			 	f.mkdirs();
				saveExport(r, savepath+"resource"+deffolder);
				
				//テキスチャーコピー
					String etcpath = r.getPath();
					etcpath =etcpath.substring(0,etcpath.lastIndexOf("/") + 1);
 					exportTexture(r,etcpath,false);
				
			}else{
				System.out.println("Resource File NotFound");
			}
			
		}
	
	}
	private void exportLogDefaultView(Resource r){
		
		KGLModel m = KGLModel.fromResource(r);

		if(m==null){
			return;
		}

		// Log counterpart of exportDefaultView: prints the model folder and each motion part name
		// and writes nothing.
		String jointpath = r.getPath();
		ResourceManager.getResource(jointpath);
		jointpath = jointpath.substring(0,jointpath.lastIndexOf("/") + 1);

			System.out.println( "resource"+jointpath);
		
		
		if(m instanceof JointModelBase){
			JointModelBase jm = (JointModelBase)m;
			MotionData md = jm.getMotionData();
			for(int l=0; l<md.partsnum; l++){
				System.out.print( "resource"+md.parts[l].name+"");
			}
		}
		return;
	
	}
	 
	
	
	
	/**
	 * Without a view reference, parameter paths get the "resource" prefix and are opened with
	 * Resource.open. With one, they are looked up through ResourceManager as written and copied
	 * directly. Keys are sorted in both branches, so output order does not depend on map order.
	 */
	private void genload(ScriptModelData d ,String path,boolean log){
		
		Resource r = d.getViewRef();
		if(r==null){
			String[] s = (String[])d.params.keySet().toArray(new String[0]);
			Arrays.sort(s);
			for(int l=0; l<s.length; l++){
				Object obj = d.params.get(s[l]);
				if(obj instanceof KGLGenerationData){
					KGLGenerationData gen = (KGLGenerationData)obj;
					String file = "resource" + gen.view;
					if(gen.view.length()>0){
						Resource r_gen =  Resource.open(file);
						if(r_gen==null){
							System.out.println("Resource File NotFound");
							continue;
						}
						Object src = r_gen.getContent();
						if(src!=null){
							// Passes the folder with no trailing slash; exportGenerationData adds
							// it.
							exportGenerationData( r_gen, file.substring(0,file.lastIndexOf("/")),log);
						}
					} 
				}
			}

			return;
		}
		KGLModel m = KGLModel.fromResource(r);
		if(m!=null){
			
			String[] s = (String[])d.params.keySet().toArray(new String[0]);
			Arrays.sort(s);
			for(int l=0; l<s.length; l++){
				Object obj = d.params.get(s[l]);
				if(obj instanceof KGLGenerationData){
					KGLGenerationData gen = (KGLGenerationData)obj;
					String file = gen.view;
					if(file.length()>0){
						
						Resource r_gen =  ResourceManager.getResource(file);
						if(r_gen==null){
							System.out.println("Resource File NotFound");
							continue;
						}
						// A parameter that points at another script model is copied and then
						// walked in turn, so nested generation chains are exported to the same
						// root.
						if(r_gen.getContent() instanceof ScriptModelData){
							ScriptModelData scriptdata = (ScriptModelData)r_gen.getContent();
							String scmpath = r_gen.getPath(); 
							scmpath =scmpath.substring(0,scmpath.lastIndexOf("/") + 1);
						 	 String save = path + "resource"+scmpath;
							if(!log){
								saveExport(r_gen, save);
							}
							
							genload(scriptdata,path,log);
						}else{
							String etcpath = r_gen.getPath();
							etcpath = etcpath.substring(0,etcpath.lastIndexOf("/") + 1);
							String save = path+"resource"+etcpath;
							if(!log){
								saveExport(r_gen, save);
							}
						 
							
							exportTexture(r_gen,etcpath,log);
						}
						
					} 
				}
	
			}
		}else{
			// Reached when the view reference exists but is not a model; the content class is
			// printed to show what it held instead.
			System.out.println("KGLModel not found : "+r+":"+r.getContent().getClass() );
		}

	}
	
	
	/**
	 * Content types other than the four handled here are ignored. The copiers read the savepath
	 * field, so exportScriptModelData must have run first.
	 */
	private void exportTexture(Resource r,String etcpath,boolean b_log){
 
		if(r==null){
			return;
		}
		
		if(r.getContent() instanceof ParticleData){
			ParticleData ptc = (ParticleData)r.getContent();
			if(b_log){
				exportLogPtcTex(ptc);
			}else{
				exportPtcTex(ptc);
			}
		}else if(r.getContent() instanceof MorphData){
			MorphData mop = (MorphData)r.getContent();
			if(b_log){
				exportMopTex(mop,savepath,etcpath,b_log);
			}else{
				exportMopTex(mop,savepath,etcpath,b_log);
			}
		}else if(r.getContent() instanceof ModelData){
			ModelData kmd = (ModelData)r.getContent();
			if(b_log){
				exportKmdTex(kmd,savepath,etcpath,b_log);
			}else{
				exportKmdTex(kmd,savepath,etcpath,b_log);
			}
		}else if(r.getContent() instanceof MotionData){
			MotionData mot = (MotionData)r.getContent();
			if(b_log){
				exportMotTex(mot,savepath,etcpath,b_log);
			}else{
				exportMotTex(mot,savepath,etcpath,b_log);
			}
		}
		
	}
	private void exportPtcTex(ParticleData ptc){
			Resource res_tex;
	
			// ptc.view names the texture itself; its folder is rebuilt under savepath+"resource".
			String texName = ptc.view;
			String texPath = texName.substring(0,texName.lastIndexOf("/") + 1);
			String p = savepath+"resource"+texPath;
			File texfolder = new File(p);
			texfolder.mkdirs();
			
			res_tex = ResourceManager.getResource(texName);
			
			// Trims "/fx/spark.tex" to "/fx/" so saveExport can add the resource name. A name with
			// no dot is used as the folder unchanged.
			if(texName.lastIndexOf(".")!=-1){
				texName = texName.substring(0,texName.lastIndexOf("/")+1);
			}
			saveExport(res_tex,savepath+"resource"+texName);
	}
	private void exportLogPtcTex(ParticleData ptc){
		Resource res_tex;
	
		String texname = ptc.view;
		res_tex = ResourceManager.getResource(texname);
 
		String jointpath = ptc.view.substring(ptc.view.lastIndexOf("/") + 1);

	
		System.out.println( "resource"+texname+"");
		return;
	}
	
	
	/**
	 * Textures are looked up relative to etcpath, the folder of the morph file. With etcpath "/m/"
	 * and texture "tex/a.png", it reads "/m/tex/a.png" and saves to savepath+"resource/m/tex/".
	 */
	private void exportMopTex(MorphData mop,String savepath,String etcpath,boolean b_log){
		
		Resource res_tex;
		
		String texpath = "";
		
		//テキスチャーコピー
		for(int j=0;j<mop.face.length;j++){
			String textureName = mop.face[j].texture;
				 
				// Only the first face sets texpath and creates the folder, and every later texture
				// is saved there. In log mode texpath stays empty.
				if(j==0 && !b_log){

				texpath = textureName.substring(0,textureName.lastIndexOf("/")+1);
				String p = savepath+"resource"+etcpath+texpath;
				File texfolder = new File(p);
				texfolder.mkdirs();
				}
				res_tex = ResourceManager.getResource(etcpath+textureName);
				if(b_log){
					String filename = mop.face[j].texture.substring(mop.face[j].texture.lastIndexOf("/")+1);
					System.out.println( savepath+filename);
				}else{
					saveExport(res_tex,savepath+"resource"+etcpath+texpath);
				}
			
		}
	}
	
	private void exportKmdTex(ModelData kmd,String savepath,String etcpath,boolean b_log){
		
		String texpath = "";
		String path="";
		// Moves up one folder from etcpath: "/a/b/" becomes "/a/b" and then "/a/". Texture names
		// are resolved against that parent.
		if(!b_log){
			path = etcpath.substring(0,etcpath.lastIndexOf("/"));
			path = path.substring(0,path.lastIndexOf("/")+1);
		}
	 	
		for(int j=0;j<kmd.face.length;j++){
			
			
			String textureName = kmd.face[j].texture	;
			// Faces with no texture are skipped.
			if(textureName!=null){
				if(j==0 && !b_log){
				
					// The first three characters of each texture name are dropped before the name
					// is resolved or saved. Names must be at least that long.
					texpath = textureName.substring(3,textureName.lastIndexOf("/")+1);
					String setpath = savepath+"resource"+path+texpath;
					File texfolder = new File(setpath);
					texfolder.mkdirs();
				}
				textureName = textureName.substring(3,textureName.length());
				Resource tex = ResourceManager.getResource(path+textureName	);
				if(b_log){
					String filename = kmd.face[j].texture;
					filename = filename.substring(filename.lastIndexOf("/")+1	);
					
					System.out.println( savepath+filename+"");
				}else{ 
					saveExport(tex, savepath+"resource"+path+texpath	);
				}
			}
		}
	}
	 
	
	
	private void exportMotTex(MotionData mot,String savepath,String etcpath,boolean b_log){

		String partsPath = "";
		 
		String setPath = "";
	// The folder of the first part sets partsPath, and all parts are saved into it.
	for(int i=0;i<mot.parts.length;i++){
			
			if(i==0 && !b_log){
			
				partsPath = mot.parts[i].name.substring(0,mot.parts[i].name.lastIndexOf("/")+1);
				setPath = savepath+"resource"+etcpath+partsPath;
				File texfolder = new File(setPath);
				texfolder.mkdirs();
			}
			String filename = "";
			Resource reskmd;
			if(b_log){
				reskmd = ResourceManager.getResource(etcpath+mot.parts[i].name);
				filename = mot.parts[i].name.substring(mot.parts[i].name.lastIndexOf('/')+1);
				System.out.println( savepath+filename+"");
			}else{
				reskmd = ResourceManager.getResource(etcpath+mot.parts[i].name);
				saveExport(reskmd, savepath+"resource"+etcpath+partsPath);
			}
			// Parts that hold ModelData get their textures copied too. The part's own folder is
			// used as etcpath, so exportKmdTex moves up from there.
			if(reskmd!=null){
				if(reskmd.getContent() instanceof ModelData){
 
					ModelData kmd = (ModelData)reskmd.getContent();
					if(b_log){
						exportKmdTex(kmd,savepath+filename+"/",filename,b_log);
					}else{
						
						exportKmdTex(kmd,savepath,etcpath+partsPath,b_log);
					}
				}
			}
 
		
	}			
	}
	/**
	 * A missing resource is reported and skipped. Any exception is caught and printed, so one
	 * failed copy does not stop the rest of the export.
	 */
	private void saveExport(Resource r,String path){
        if( r == null){
        	System.out.println("Resource File NotFound");
        	return;
        }
   
		try {
			File f = new File(path+r.getName());
			// createNewFile throws IOException if the parent folder is missing; the catch below
			// reports it.
			f.createNewFile();
			saveResource(path + r.getName() ,(Serializable)r.getContent());
			
			
			System.out.println("Export : "+path +r.getName());
        } catch(Exception e) {
        	e.printStackTrace();
        	System.out.println("Resourece Export Error saveExport");  
        }
	}
	
	 
	/**
	 * path is a folder without a trailing slash, for example "resource/fx", and the save target
	 * becomes savepath+path+"/". Nested script models are walked again with savepath as the root.
	 */
	private void exportGenerationData(Resource r ,String path,boolean log){
		String save;
		Object data = r.getContent();
		if(data instanceof ScriptModelData){
			ScriptModelData scriptdata = (ScriptModelData)data;
		 
 
			save = savepath+ path+"/";
			if(log){
				System.out.println( "Log:"+path);
			}else{
				saveExport(r, save);
			}
			
			genload(scriptdata,savepath,log);
		}else{
		 save = savepath+ path+"/";
			if(log){
				System.out.println( path +r.getName());
			}else{
				saveExport(r, save);
			}
			
			exportTexture(r,path,log);
		}
	}
	/**
	 * Updates the resource if it already opens. Otherwise it creates an empty file first so that
	 * Resource.open can find it, then writes the serialized content.
	 */
	private Resource saveResource(String path,Serializable s) throws IOException {
		Resource r = Resource.open(path);
		if(r!=null){
			r.update(s);
			return r;
		}else{
 			File newf = new File(path);
			newf.createNewFile();
			 r = Resource.open(path);
 
			   r.update(s);
				return r;
		}
	}
}
