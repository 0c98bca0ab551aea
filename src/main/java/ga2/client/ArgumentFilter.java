/*
 * Filters launcher arguments against a whitelist, keeping each accepted flag with its fixed number
 * of following values and printing and dropping everything else.
 */
package ga2.client;

import java.util.ArrayList;
import java.util.HashMap;

public class ArgumentFilter{
	/**
	 * Maps each accepted flag to the count of values kept after it.
	 */
	static final HashMap<String,Integer> accept;

	static{
		accept=new HashMap<String,Integer>();
		accept.put("-pkgurl",1);
		accept.put("-entrance",1);
		accept.put("-prg",1);
		accept.put("-kxrres",0);
		accept.put("-kxrgs",0);
		accept.put("-id",1);
		accept.put("-password",1);
		accept.put("-clientlog",0);
		accept.put("-cookie",1);
		accept.put("-under12",0);
		accept.put("-tiny",0);
		accept.put("-arrowdirect",1);
		accept.put("-preversion",1);
		accept.put("-maintenance",0);
		accept.put("-streaming",0);
	}

	public static String[] sieving(final String[] args){
		ArrayList<String> kept=new ArrayList<String>();
		int idx=0;
		// With a leading -developer, the arguments after it are kept unchecked up to and including
		// -prg and its value. If that uses them all, they are returned; otherwise filtering
		// continues from there. For example, -developer -x -prg p -id u gives -x -prg p -id u.
		if(args.length>0 && args[0].equals("-developer")){
			for(++idx;idx<args.length;++idx){
				kept.add(args[idx]);
				if(args[idx].equals("-prg")){	//developer args are kept up to -prg and its value
					kept.add(args[++idx]);
					break;
				}
			}
			if(args.length==++idx) return kept.toArray(new String[0]);
		}
		
		for(;idx<args.length;++idx){
			Integer val=accept.get(args[idx]);
			if(val!=null){	//keep
				kept.add(args[idx]);
				for(int i=0;i<val.intValue();++i)
					kept.add(args[++idx]);
			} else
				System.out.println("delete args : "+args[idx]);
		}
		return kept.toArray(new String[0]);
	}
}
