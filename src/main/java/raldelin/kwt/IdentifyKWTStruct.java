/*
 * Picks the first registered rule, in array order, whose (object, name) pairs all appear among a
 * component structure's type 2 or 3 entries. A matching rule with keep_url also has its url
 * rewritten from the entry that matched its first pair, cut down by getURLString to the text after
 * a known keyword. inspectKWTStruct only prints the entries to standard output.
 */
package raldelin.kwt;

import raldelin.util.RaldelinUtil;

public class IdentifyKWTStruct {
    IdentifyRule[] rule;

    public static class IdentifyRule {
        public        String    kwt;
        String[][]   button; // key
        public        String    url;
        public        boolean   keep_url;

        public boolean ismatch(KWTStruct struct) {
            // One flag per required pair; with an empty button array nothing is required and the
            // rule matches any structure.
            boolean[] eq=new boolean[button.length];

            String tmpurl=null;
            
            int cnum=struct.getComponentCount();
            for(int i=0;i<cnum;i++) {
                ContainerData.Entry entry=struct.entries[i];
                if (entry.type==2 || entry.type==3) {
                    for(int j=0;j<button.length;j++) {
                        // Each entry fills at most one pair and each pair is filled only once, so
                        // two identical pairs need two separate matching entries.
                        if (!eq[j] && RaldelinUtil.equals((String)entry.obj, button[j][0]) && RaldelinUtil.equals(entry.name, button[j][1])) {
                            eq[j]=true;
                            if (j==0) { tmpurl=entry.url; }
                            break;
                        }
                    }
                }
            }

            //hepsinin true olup olmadıgına da bakmam lazım
            boolean result=true;
            for(int j=0;j<eq.length;j++) { result=result && eq[j]; }

            // The rule object itself is changed, so its url reflects the most recent successful
            // match.
            if (keep_url && result && tmpurl!=null) { url=getURLString(tmpurl); }
            
            return result;
        }
        
        public String toString() {
            return kwt + " ==> \"" + url + "\"";
        }
    }
    
    static final String[] precede=new String[] {
        "OK_URL", "change_content", "geturl"
    };

    // precede anahtar kelimesinden sonraki kısmı ';' işaretine kadar alır
    public static String getURLString(String url) {
        String urlstr=url;
        // Keywords are tried in array order and the first one present wins. E.g.
        // "OK_URL=page.html; x" skips the keyword plus one more character, giving "page.html; x",
        // then cuts at ';' to "page.html". With no keyword the input comes back unchanged, and
        // Math.min turns a keyword at the very end into an empty string.
        for(int i=0;i<precede.length;i++) {
            int ip=url.indexOf(precede[i]);
            if (ip>=0) {
                urlstr=url.substring(Math.min(ip + precede[i].length()+1, url.length())).trim();
                int ip2=urlstr.indexOf(';');
                if (ip2>0) {
                    urlstr=urlstr.substring(0, ip2).trim();
                }
                break;
            }
        }
        return urlstr;
    }
    
    public static void inspectKWTStruct(KWTStruct struct) {
        {
            System.out.println("BuildClassName  : " + struct.getBuildClsName());
            int cnum=struct.getComponentCount();
            System.out.println("Number of Entry : " + cnum);
            for(int i=0;i<cnum;i++) {
                ContainerData.Entry entry=struct.entries[i];
                System.out.println("No." + (i+1));
                System.out.println("  type : " + entry.type);
                System.out.println("  obj  : " + entry.obj);
                System.out.println("  name : " + entry.name);
                System.out.println("  url  : " + entry.url);
            }
        }
    }

    public IdentifyRule identifyKWT(KWTStruct struct) {
        if (struct==null) { return null; }
        //registered rule
        
        if (rule!=null) {
            for(int i=0;i<rule.length;i++) {
                if (rule[i].ismatch(struct)) {
                    System.out.println("Rule matched at " + i);
                    return rule[i];
                }
            }
        }
        return null;
    }

}
