/*
 * Wraps container data together with an embedded resource library, and saves and loads both.
 * writeExternal puts the layout ID in the top 8 bits of the version word, and readExternal uses
 * that ID to tell where the library sits in the stream. writeKWTStruct stores the struct in a .kwt
 * file through a KWTStructHolder, which readKWTStructHolder reads back. writeGZIPKWTStruct and
 * readGZIPKWTStruct instead write the struct's own externalized form into a GZIP file.
 * EmbeddedLibrary answers fonts, images and panels whose names start with "e:" from its own
 * tables. It looks up figures locally first and passes all other requests to the parent library.
 */
package raldelin.kwt;

import java.io.Externalizable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import raldelin.app.SoundSource;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.font.BitmapFontData;
import raldelin.gfx.font.GLFont;
import raldelin.gfx.img.AnimeGLImage;
import raldelin.gfx.img.AnimeTexture;
import raldelin.gfx.img.GCTexture;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.GLImageTexture;
import raldelin.gfx.img.Texture;
import raldelin.io.Externalizer;
import raldelin.io.ExternalizerInputStream;
import raldelin.io.ExternalizerOutputStream;
import raldelin.io.RaldelinExternalizer;
import raldelin.io.Resource;

/**
 * KWTデータをカプセル化したクラス.<br>
 * KWTStructは自身の埋め込みライブラリーを持ち、埋め込みライブラリーで扱わない
 * リソースはKWTManager.getBaseLibrary()で得られる基本ライブラリーに問い合わせる。
 *<br>
 * フォント・画像・パネルは、名前が"e:"で始まる場合に埋め込みライブラリーから取得される。
 * Figureは埋め込みライブラリーに存在しない場合に基本ライブラリーから取得される。
 */

public class KWTStruct extends ContainerData implements Externalizable{

    public static final int
        serialVersionUID = 1;

    /**
     * Shared by every instance as the result of getSounds, getUIs, getCursors and getScripts, so
     * anything put into it would appear in all of those results.
     */
    static final Hashtable
        emptytable = new Hashtable();

    /**
     * writeExternal stores this value in the top 8 bits of the version word; readExternal handles
     * layout IDs 1 and 2.
     */
    public static final int
        myVersion = 2;

    /**
     * Only the low 24 bits are kept, because readExternal masks off the layout ID and
     * writeExternal overwrites those bits.
     */
    public int
        version;
              

    public boolean
        cacheable;

    public String
        frameName = null;

    Hashtable
        embeddeds;

    EmbeddedLibrary
        embeddedLibrary;


    /**
     * The parent is whatever KWTManager.getBaseLibrary() returns when the struct is built, so a
     * struct that is then read from a file still falls back to that library.
     */
    public KWTStruct(){
        cacheable = true;
        embeddeds = new Hashtable();
        Library library = KWTManager.getBaseLibrary();
        embeddedLibrary = new EmbeddedLibrary(library);
    }


    /**
     * This only fills fontTable, so getFont does not see the font until remakeFontTable rebuilds
     * fontTableExport, for example during readExternal. EmbeddedLibrary.addBitmapFontData updates
     * both tables at once.
     */
    public void addFont(String name,BitmapFontData fontData){
        embeddedLibrary.fontTable.put(name,fontData);
    }

    public void addImage(String name,GLImage image){
        embeddedLibrary.addImage(name,image);
    }

    public Library getLibrary(){
        return embeddedLibrary;
    }

    /**
     * Must read fields in the same order that writeExternal (or the layout-1 writer) produced
     * them, starting with the superclass data.
     */
    public void readExternal(ObjectInput in)
    throws IOException,ClassNotFoundException
    {
        super.readExternal(in);
        version = in.readInt();
        // Example: the word 0x02000005 gives versionID 2 and version 5.
        int versionID = (version >> 24)&0xff; 
        version &= 0x00ffFFFF;
        
        System.out.println("KWTStruct versionID:"+versionID);

        // Layout 2 places the library right after the version word, which is where writeExternal
        // puts it.
        if(versionID == 2){
            embeddedLibrary.readExternal(in);
        }
        cacheable = in.readBoolean();
        frameName = (String)RaldelinExternalizer.getExternalizer().readObject(in);

        // Layout 1 stores the library after frameName. Any other ID reads no library, which leaves
        // the tables unchanged.
        if(versionID == 1){
            embeddedLibrary.readExternal(in);
        }
    }

    public void writeExternal(ObjectOutput out)
    throws IOException
    {
        super.writeExternal(out);
        // Example: version 0x12345678 is written as 0x02345678, so the stream always uses layout
        // 2.
        int wversion = (version & 0x00FFFFFF) | (myVersion<<24);        //<上位8ビットに形式のバージョンを入れる
        out.writeInt(wversion);
        embeddedLibrary.writeExternal(out);
        out.writeBoolean(cacheable);
        RaldelinExternalizer.getExternalizer().writeObject(frameName,out);
    }


    /**
     * Adds ".kwt" when it is missing. Any failure is printed and swallowed, so the caller gets no
     * sign that nothing was written.
     */
    public static void writeKWTStruct(String name,KWTStruct kstruct,int format){
        String fname = name.endsWith(".kwt") ? name : name.concat(".kwt");

        KWTStructHolder holder = new KWTStructHolder(kstruct,format);

        try{
            Random rand = new Random(System.currentTimeMillis());
            // The holder version is a random value seeded from the clock, not the struct's own
            // version.
            holder.version = rand.nextInt();
            FileOutputStream os = new FileOutputStream(fname);
            try{
                ExternalizerOutputStream eos = new ExternalizerOutputStream(os);
                eos.writeObject(holder);
                eos.close();
            }
            finally{
                os.close();
            }
        }
        catch(Exception ee)
        {
            ee.printStackTrace();
        }
    }

    /**
     * Uses the name exactly as given, unlike the writers, which add extensions. The struct inside
     * is decoded later by getKWTStruct, and read errors reach the caller.
     */
    public static KWTStructHolder readKWTStructHolder(String name)
        throws IOException,ClassNotFoundException
    {
        ExternalizerInputStream eis = new ExternalizerInputStream(new FileInputStream(name));
        try{
            KWTStructHolder holder = (KWTStructHolder)eis.readObject();
            return holder;
        }
        finally{
            try{
                eis.close();
            }
            catch(IOException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Example names: "a" becomes "a.kwt.jgz", "a.kwt" becomes "a.kwt.jgz", and "a.jgz" is kept.
     * The file holds the struct without a KWTStructHolder wrapper, so only readGZIPKWTStruct reads
     * it back.
     */
    public static void writeGZIPKWTStruct(String name,KWTStruct kstruct){
        String fname;
        if(name.endsWith(".jgz"))
            fname = name;
        else if(name.endsWith(".kwt"))
            fname = name.concat(".jgz");
        else
            fname = name.concat(".kwt.jgz");

        try{
            FileOutputStream os = new FileOutputStream(fname);
            try{
                GZIPOutputStream go = new GZIPOutputStream(os);
                ExternalizerOutputStream dataOutput = new ExternalizerOutputStream(go);
                kstruct.writeExternal(dataOutput);

                // The externalizer stream is flushed and closed before finish() writes the GZIP
                // trailer, so its output lands inside the compressed data.
                dataOutput.flush();
                dataOutput.close();
                go.finish();
                go.close();
            }
            finally{
                os.close();
            }

        }
        catch(Exception ee)
        {
            ee.printStackTrace();
        }
    }

    /**
     * Uses the same name mapping as writeGZIPKWTStruct. It returns null if opening or reading
     * fails, so a truncated or corrupt file never yields a partly filled struct.
     */
    public static KWTStruct readGZIPKWTStruct(String name){
        String fname;
        if(name.endsWith(".jgz"))
            fname = name;
        else if(name.endsWith(".kwt"))
            fname = name.concat(".jgz");
        else
            fname = name.concat(".kwt.jgz");

        KWTStruct kstruct = null;

        try{
            FileInputStream is = new FileInputStream(fname);
            try{
                GZIPInputStream gi = new GZIPInputStream(is);
                ExternalizerInputStream dataInput = new ExternalizerInputStream(gi);
                // The struct is created inside the try, so a failure at any point leaves kstruct
                // null after the catch.
                kstruct = new KWTStruct();
                kstruct.readExternal(dataInput);
            }
            finally{
                is.close();
            }
        }
        catch(Exception ee)
        {
            ee.printStackTrace();
            kstruct = null;
        }

        return kstruct;
    }


    /**
     * Keeps four tables that are serialized: fonts as BitmapFontData, images, panels and figures.
     * It also keeps export tables, rebuilt or cached from those four, that are never written. The
     * export tables hold a GLFont for each font name and a Texture for each image requested so
     * far.
     */
    public static class EmbeddedLibrary extends Library implements Externalizable{
        Library
            parent;

        Hashtable
            fontTable,          ///< bfnt
            imageTable,
            imageTableExport,
            figTable, 
            figTableExport,
            cntTable, 
            fontTableExport; 

        /**
         * Only getFont checks for a null parent; the other lookups that delegate need a non-null
         * parent.
         */
        public EmbeddedLibrary(Library _parent){
            fontTable = new Hashtable();
            imageTable = new Hashtable();
            figTable = new Hashtable();
            cntTable = new Hashtable();

            fontTableExport = new Hashtable();  //<事前にfontTableの情報からフォントを作っておく
            figTableExport = new Hashtable();
            imageTableExport = new Hashtable();

            parent = _parent;
        }


        public void refresh(){
            parent.refresh();
        }

        public Resource getResource(String name){
            return parent.getResource(name);
        }

        /**
         * Copies every entry of source into result, replacing values under equal keys, and returns
         * result so calls can be chained.
         */
        Hashtable gatherContents(Hashtable result,Hashtable source){
            Enumeration keys = source.keys();
            while(keys.hasMoreElements()){
                Object key = keys.nextElement();
                result.put(key,source.get(key));
            }
            return result;
        }

        /**
         * A null fontData is ignored. The GLFont is renamed to the key so that its name matches
         * the name used to look it up.
         */
        public void addBitmapFontData(String name,BitmapFontData fontData){
            if(fontData == null)
                return;
            fontTable.put(name,fontData);
            GLFont font = fontData.getFont();
            font.setName(name);
            fontTableExport.put(name,font);
        }

        public void addPanel(String key,ContainerData panel){
            cntTable.put(key,panel);
        }

        /**
         * An "e:" name is looked up only in the embedded export table and gives null if it is
         * absent; other names go to the parent.
         */
        public GLFont getFont(String name){
            if(name.startsWith("e:")){
                return (GLFont)fontTableExport.get(name);
            }
            return (parent != null) ? parent.getFont(name) : null;
        }
        public Hashtable getFonts()
        {
            return fontTableExport;
        }

        public void removeFont(String name){
            fontTable.remove(name);
            fontTableExport.remove(name);
        }


        /**
         * Textures are built lazily from imageTable on first request and cached in
         * imageTableExport.
         */
        public Texture getImage(String name){
            if(name.startsWith("e:")){
                Texture texture = (Texture)imageTableExport.get(name);

                if(texture == null){
                    Object object = imageTable.get(name);
                    // AnimeGLImage is tested first so that it gets an AnimeTexture even if it also
                    // matches GLImage. Any other value, including a missing entry, gives null.
                    if( object instanceof AnimeGLImage)
                    {
                        texture = new AnimeTexture((AnimeGLImage)object);
                        imageTableExport.put(name,texture);
                    }
                    else if(object instanceof GLImage)
                    {
                        texture = new GLImageTexture((GLImage)object);
                        imageTableExport.put(name,texture);
                    }
                    else 
                        return null;
                        
                }
                
                // A cached texture whose ID is still 0 is registered with GLRegistry before it is
                // handed out.
                if(texture.getID() == 0)
                    GLRegistry.register(texture);

                // Every call returns a new GCTexture around the shared cached texture; the cache
                // itself keeps the unwrapped one.
                texture = new GCTexture(texture);

                return texture;
            }
            return parent.getImage(name);
        }

        /**
         * Dropping the cached texture makes the next getImage build a texture from the new image.
         */
        public void addImage(String name,GLImage image){
            imageTable.put(name,image);
            imageTableExport.remove(name);
        }

        public void removeImage(String name){
            imageTable.remove(name);
            imageTableExport.remove(name);
        }

        /**
         * Returns the live table of source images, not the textures.
         */
        public Hashtable getImages(){
            return imageTable;
        }

        public SoundSource getSound(String name){
            return parent.getSound(name);
        }

        public Hashtable getSounds(){
            return emptytable;
        }

        /**
         * A null name is printed, and Hashtable.get then throws NullPointerException. Figures have
         * no prefix rule: a local entry wins, and otherwise the parent is asked.
         */
        public Object getFigure(String name){
            if(name == null){
                System.out.println("????? "+name);
            }

            Object figure = figTable.get(name);
            if(figure != null)
                return figure;
            return  parent.getFigure(name);
        }

        public Hashtable getFigures(){
            return figTable;
        }

        public void addFigure(String name,Object figure){
            figTable.put(name,figure);
            figTableExport.remove(name);
        }

        /**
         * "e:" names are served only from cntTable, with null when absent; other names go to the
         * parent.
         */
        public ContainerData getPanel(String name){
            if(name.startsWith("e:"))
                return (ContainerData)cntTable.get(name);
            else
                return parent.getPanel(name);
        }

        public Hashtable getPanels(){
            return cntTable;
        }

        public UIClass getUI(String name){
            return parent.getUI(name);
        }

        public Hashtable getUIs(){
            return emptytable;
        }

        public KWTCursor getCursor(String name){
            return parent.getCursor(name);
        }

        public Hashtable getCursors(){
            return emptytable;
        }

        public String getScript(String name){
            return parent.getScript(name);
        }

        public Hashtable getScripts(){
            return emptytable;
        }
        
        void add(String name,Figure figure){
            figTable.put(name,figure);
        }

        /**
         * Removes by name only; the figure argument is not consulted.
         */
        void remove(String name,Figure figure){
            figTable.remove(name);
        }

        /**
         * Rebuilds every GLFont entry from fontTable, naming each font after its key. Example: key
         * "e:title" puts its font under "e:title" with that name.
         */
        void remakeFontTable(){
            if(fontTable == null)
                return ;
            fontTableExport.clear();                    //<以前の内容が残らないようにクリアしてから作り直す
            Enumeration keys = fontTable.keys();
            while(keys.hasMoreElements()){
                String key = (String)keys.nextElement();
                BitmapFontData fontData = (BitmapFontData)fontTable.get(key);
                GLFont font = fontData.getFont();

                font.setName(key);
                fontTableExport.put(key,font);
            }
        }

        /**
         * Bit 1 means fonts, 2 images, 4 panels and 8 figures. Example: fonts and figures present
         * gives 9.
         */
        int
            flags = 0;

        private void checkFlag(){
            flags = 0;
            if(fontTable.size() > 0) flags |= 1;
            if(imageTable.size() > 0) flags |= 2;
            if(cntTable.size() > 0) flags |= 4;
            if(figTable.size() > 0) flags |= 8;
        }

        /**
         * Clears the table before filling it. The count is a signed short, so tables must hold at
         * most 32767 entries to read back correctly.
         */
        public void readTable(Hashtable table,ObjectInput in)
            throws IOException,ClassNotFoundException
        {
            Externalizer ext = RaldelinExternalizer.getExternalizer();
            table.clear();
            int num = in.readShort();
            for(int i = 0;i < num;i++){
                String key = (String)ext.readObject(in);
                Object value = ext.readObject(in);
                table.put(key,value);
            }
        }

        public void writeTable(Hashtable table,ObjectOutput out)
            throws IOException
        {
            Externalizer ext = RaldelinExternalizer.getExternalizer();

            int sz = table.size();
            out.writeShort(sz);
            Enumeration keys = table.keys();
            while(keys.hasMoreElements()){
                // Keys must be Strings; any other key makes this cast throw ClassCastException.
                String key = (String)keys.nextElement();

                ext.writeObject(key,out);
                ext.writeObject(table.get(key),out);
            }
        }

        /**
         * Tables whose flag bit is clear are not touched.
         */
        public void readExternal(ObjectInput in)
        throws IOException,ClassNotFoundException
        {
            flags = in.readShort();
            if((flags & 1) != 0) readTable(fontTable,in);
            if((flags & 2) != 0) readTable(imageTable,in);
            if((flags & 4) != 0) readTable(cntTable,in);
            if((flags & 8) != 0) readTable(figTable,in);
            // The font exports are rebuilt and the texture and figure caches are cleared, so no
            // export from before the read outlives it.
            remakeFontTable();

            imageTableExport.clear();
            figTableExport.clear();
        }

        public void writeExternal(ObjectOutput out)
        throws IOException
        {
            // The flags are recomputed from the current table sizes so that they match the size
            // checks below, which decide which tables follow.
            checkFlag();
            out.writeShort(flags);
            if(fontTable.size() > 0) writeTable(fontTable,out);
            if(imageTable.size() > 0) writeTable(imageTable,out);
            if(cntTable.size() > 0) writeTable(cntTable,out);
            if(figTable.size() > 0) writeTable(figTable,out);

        }
    }
}
