/*
 * Pairs a map entry's string key with its value, unwrapping Resource values to their content, and
 * records an embedded flag; instances sort by key.
 */
package tool.builder;

import java.util.Map;

import raldelin.io.Resource;

public class ResourceSet implements Comparable{
    public String key;
    public Object val;
    boolean embeded;
    public ResourceSet(Map.Entry e, boolean emb){
        key = (String)e.getKey();
        Object obj = e.getValue();
        if(obj instanceof Resource){
            val = ((Resource)e.getValue()).getContent();
        }else{
            val = e.getValue();
        }
        embeded=emb;
    }
    public boolean isEmbeded(){
        return embeded;
    }
    /**
     * Objects that are not ResourceSet compare as equal.
     */
    public int compareTo(Object o){
        return o instanceof ResourceSet? key.compareTo(((ResourceSet)o).key):0;
    }
    public String toString(){
        return key;
    }
}
