/*
 * Keeps one global name-resolution root for the program's resources. Each added directory or
 * resource is appended to a static list, and the root is rebuilt as a ComboResource over the whole
 * list, so getResource, getContent and reset all resolve names through that combined root. Until
 * anything is added, the root is an EmptyResource. preloadContent follows the references held
 * inside loaded content objects and loads what they point to, recursing through nested views.
 */
package raldelin.util;

import ga2.setting.GameSetting;
import ga2.stage.atk.AttackParam;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import raldelin.data.ChangeSpecialData;
import raldelin.data.CurveData;
import raldelin.data.KGLGenerationData;
import raldelin.data.MixtureData;
import raldelin.data.ParticleData;
import raldelin.data.ScriptModelData;
import raldelin.io.ComboResource;
import raldelin.io.Resource;

public class ResourceManager {

    /**
     * Resolution elements in the order they were added; the list only grows, and its order is the
     * order handed to ComboResource.
     */
    static ArrayList resources = new ArrayList();

    /**
     * Current root; it is replaced rather than changed whenever the list grows, and each
     * ComboResource gets a fresh array, so a Resource obtained earlier from getRoot does not see
     * later additions.
     */
    static Resource res = new EmptyResource();

    /**
     * ルートリソースを取得する
     */
    public static Resource getRoot() {
        return res;
    }

    /**
     *　パスを名前解決用の要素に追加する
     */
    public static void addPath(String name) throws IOException {
        Resource r = Resource.open(name);
        // A name that does not open as a directory is skipped and leaves the root unchanged.
        if (!r.isDirectory()) return;
        resources.add(r);
        res = new ComboResource((Resource[])resources.toArray(new Resource[0]));
    }

    /** 
     * 名前解決要素を追加する
     */
    public static void addResource(Resource r) {
        resources.add(r);
        res = new ComboResource((Resource[])resources.toArray(new Resource[0]));
    }

    /**
     * リソースを名前解決して取得する
     */
    public static Resource getResource(String name) {
        return res.getResource(name);
    }

    /** 
     * コンテントを取得する
     * リソースが見つからない場合は null
     */
    public static Object getContent(String name) {
        Resource r = res.getResource(name);
        Object o = r != null ? r.getContent() : null;
        return o;
    }

    /**
     * list の順に参照中の要素を参照状態を解除する
     */
    public static void reset(String[] list) {
        for (int i=0;i<list.length;i++) {
            reset(list[i]);
        }
    }

    /**
     * 参照中の要素を参照状態を解除する
     */
    public static void reset(String name) {
        // Names that do not resolve are ignored.
        Resource r = res.getResource(name);
        if (r != null) {
            r.reset(10);
        }
    }

    /**
     * コンテントに登場する関連データをロードする
     */
    public static void preloadContent(Object o) {
        // s holds the path for the error message; it stays null when o was passed in as an already
        // loaded object, so those failures print path:null.
        String s=null;
        try {
            if (o == null) return;
            if (o instanceof String) {
                s = (String)o;
                // An empty name means there is no reference, so nothing is looked up.
                if (s.equals("")) return;
                o = getContent(s);
            } else
            if (o instanceof Resource) {
                Resource r = (Resource)o;
                s = r.getName();
                o = r.getContent();
            }
            // Stops here when the name did not resolve or the resource had no content.
            if (o == null) return;
            if (o instanceof ScriptModelData) {
                ((ScriptModelData)o).preload();
            } else
            if (o instanceof CurveData) {
                // Each view is passed back through this method, which handles null, names,
                // resources and content objects alike.
                preloadContent(((CurveData)o).topview);
                preloadContent(((CurveData)o).endview);
                preloadContent(((CurveData)o).midview);
            } else
            if (o instanceof KGLGenerationData) {
                preloadContent(((KGLGenerationData)o).view);
            } else
            if (o instanceof ParticleData) {
                preloadContent(((ParticleData)o).view);
            } else
            if (o instanceof AttackParam) {
                preloadContent(((AttackParam)o).scm);
            } else
            if (o instanceof MixtureData) {
                // テクスチャを読み込む
                getContent(((MixtureData)o).tex);
            } else
            if (o instanceof ChangeSpecialData) {
            	// ChangeSpecial
            	GameSetting.getSetting().preloadNPCInfo(((ChangeSpecialData)o).id);
            }
        } catch (Exception e) {
            // Exceptions at this level are logged and swallowed, and nested calls catch their own,
            // so one bad reference does not stop the other views from loading.
            if (s != null) {
                System.out.println("Preload Error! path:"+s);
            } else {
                System.out.println("Preload Error! path:null");
            }
            e.printStackTrace();
        }
    }

    /**
     * 空リソース
     */
    static final class EmptyResource extends Resource {
        /**
         * Placeholder root: it has no stream, load, update and delete do nothing, and create
         * returns null.
         */
        public InputStream getInputStream() {
            return null;
        }
        public void loadContent() {
        }
        public void loadList() {
        }
        public Resource create(String n,Object o) {
            return null;
        }
        public void update(Object o) {
        }
        public void delete() {
        }
    }
}
