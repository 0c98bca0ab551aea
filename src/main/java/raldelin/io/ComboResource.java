/*
 * Merges the children of several resources into one directory-like resource whose list holds each
 * child in order; I/O and change methods do nothing or return null.
 */
package raldelin.io;

import java.io.InputStream;
import java.util.ArrayList;

public class ComboResource extends Resource{
	Resource res[];

	public ComboResource(Resource r[]){
		this.isdir=true;
		ArrayList lst = new ArrayList();
		for(int l=0;l<r.length;l++){
			Resource[] rr = r[l].getList();
			for(int j=0;j<rr.length;j++){
				lst.add(rr[j]);
				// Each child is reparented to this combined resource.
				rr[j].parent=this;
			}
		}
		list = (Resource[]) lst.toArray(new Resource[lst.size()]);
		res = (Resource[])r.clone();
	}

	public InputStream getInputStream(){
		return null;
	}

	public void loadContent(){}
	public void loadList(){}
	public void sync(int i){}
	public Resource create(String n,Object o){return null;}
	public void update(Object o){};
	public void delete(){};

}
