/*
 * Computes, stores, merges and applies tree-shaped differences between two KxrFile archives.
 * makeDiff walks the old and new trees side by side and records each changed, added or removed
 * file in a tree of KxrDiff.Entry nodes. In that tree, type 1 means update, 2 means add and 3
 * means delete, and intermediate directory nodes keep type 0 and null data. updateKxr replays such
 * a tree over an input archive into an output archive: it first copies or replaces what exists,
 * then adds new entries. mergeDiff folds a newer diff into a copy of an older one, the
 * Externalizable methods write and read the node tree depth first, and main wires these into a
 * command-line tool.
 */
package raldelin.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

import raldelin.util.RaldelinUtil;

public class KxrDiff implements Externalizable {
    public static void updateKxr( KxrFile input, KxrDiff diff, KxrFile output ) throws Exception {
        // The update pass runs first and copies the input tree; the add pass then writes diff-only
        // entries, skipping any add whose name the output directory already holds.
        _updateDir( input.getRoot(), diff.root, output, output.getRoot() );
        _addKxr( diff.root, output, output.getRoot() );
    }

    /**
     * Copies one input directory into outmkdir while applying pdf, the diff node at the same path;
     * pdf is null when the diff has nothing under this directory, and then every child is copied
     * unchanged.
     */
    static void _updateDir( KxrFile.Entry indir, KxrDiff.Entry pdf, KxrFile output, KxrFile.Entry outmkdir ) throws IOException {
        KxrFile.Entry in[] = indir.getList();

        for( int i = 0; i < in.length; i++ ) {
            KxrDiff.Entry df = pdf == null ? null : pdf.getEntry( in[i].getName() );
            if( in[i].isDirectory() ) {
                // A directory whose diff node is an update or add carrying data became a file, so
                // the file is written in its place and the directory is not recursed.
                if( df != null
                    && ( df.type == 1 || df.type == 2 ) && df.data != null ) {
                    // directory replaced by a file
                    KxrFile.Entry make = output.create( outmkdir, in[i].getName(), df.data, 0 );
                    System.out.println( "U+" + kxrpath( make ) );
                } else if( df == null || df.type != 3 ) {
                    KxrFile.Entry km = output.mkdir( outmkdir, in[i].getName() );
                    _updateDir( in[i], df, output, km );
                    // and update files..
                    if( df != null ) {
                        // Once the existing children are copied, entries listed only in the diff
                        // are added to the same output directory.
                        _addKxr( df, output, km );
                    }
                }
            } else if( df == null || df.type == 0 ) {
                byte data[] = new byte[in[i].size()];
                in[i].getData( data );
                output.create( outmkdir, in[i].getName(), data, 0 );
            } else if( df.type == 3 ) {
                System.out.println( "- " + in[i].getName() );
            } else if( df.data != null ) {
                output.create( outmkdir, in[i].getName(), df.data, 0 );
                System.out.println( ( ( df.type == 1 ) ? "U " : "A " ) + kxrpath( in[i] ) );
            } else if( df.childnum > 0 ) {
                KxrFile.Entry km = output.mkdir( outmkdir, in[i].getName() );
                _addKxr( df, output, km );
            } else {
                System.out.println( "WARNING update entry error : "
                                    + in[i].getName() + " " + df.type + " " + df.data );
            }
        }
    }

    /**
     * Prepends "/" plus each name while following parent links to the top, so a file b in
     * directory a yields the ancestors' part followed by "/a/b".
     */
    public static String kxrpath( KxrFile.Entry kxre ) {
        StringBuffer buf = new StringBuffer();
        while( kxre != null ) {
            buf.insert( 0, "/" + kxre.getName() );
            kxre = kxre.getParent();
        }
        return buf.toString();
    }

    /**
     * Adds diff-only entries under pdf to outmkdir. A node with null data and no deletion mark is
     * treated as a directory, since createDiff leaves intermediate nodes that way, and is created
     * and filled recursively. A file is written only when it is an add (type 2) and outmkdir has
     * no entry of that name; updates are handled by _updateDir beside their input file.
     */
    static void _addKxr( KxrDiff.Entry pdf, KxrFile output, KxrFile.Entry outmkdir ) throws IOException {
        for( int i = 0; i < pdf.childnum; i++ ) {
            KxrDiff.Entry df = pdf.children[i];
            if( df.data == null ) {
                if( df.type != 3 ) {
                    KxrFile.Entry km = output.mkdir( outmkdir, df.name );
                    System.out.println( "mkdir " + kxrpath( km ) );
                    _addKxr( df, output, km );
                }
            } else if( df.type == 2 && outmkdir.getEntry( df.name ) == null ) {
                KxrFile.Entry make = output.create( outmkdir, df.name, df.data, 0 );
                System.out.println( "A+" + kxrpath( make ) );
            }
        }
    }

    public static KxrDiff mergeDiff( KxrDiff diff1, KxrDiff diff2 ) {
        // The merge runs on the object returned by RaldelinUtil.deepClone rather than on diff1's
        // own tree.
        KxrDiff dif = (KxrDiff)RaldelinUtil.deepClone( diff1 );
        mergeDiff( dif.root, diff2.root );
        System.out.println( "KxrDiff merged..." );
        System.out.println( "old---" );
        diff1.root.dump();
        System.out.println( "new---" );
        diff2.root.dump();
        System.out.println( "merged---" );
        dif.root.dump();
        return dif;
    }

    /**
     * Merges src, the newer diff node at the same path, into diff in place; a null src leaves diff
     * as it is.
     */
    static void mergeDiff( KxrDiff.Entry diff, KxrDiff.Entry src ) {
        if( src == null ) {
            // nothing..
        } else if( src.data == null && src.childnum > 0 ) {
            // only merge directory.
            KxrDiff.Entry di, sr;

            // Each existing child is merged with the src child of the same name, or with null when
            // src has none.
            for( int i = 0; i < diff.childnum; i++ ) {
                di = diff.children[i];
                sr = src.getEntry( di.name );
                mergeDiff( di, sr );
            }
            // Src children missing from diff are then appended as copies of the src node.
            for( int i = 0; i < src.childnum; i++ ) {
                sr = src.children[i];
                di = diff.getEntry( sr.name );
                if( di == null ) {
                    di = diff.create();
                    di.set( src.children[i] );
                    if( di.type != 3 ) {
                        di.type = 2; // not in the older diff, so it counts as added
                    }
                } else if( di.type == 3 ) {
                    di.type = 2; // remove and add
                    di.set( src.children[i] );
                }
            }
        } else {
            // totally overwrite!
            int stype = diff.type;
            // stype keeps the old type because set overwrites it. A file the older diff added and
            // the newer diff updates stays an add: diff type 2 with src type 1 gives type 2 with
            // src's bytes, since the base archive still lacks the file.
            diff.set( src );
            if( stype == 2 && src.type == 1 ) {
                diff.type = 2;
            }
        }
    }

    public static KxrDiff makeDiff( KxrFile oldkxr, KxrFile newkxr ) throws IOException {
        KxrDiff differ = new KxrDiff();
        differ.root = new Entry();
        _makeDiff( oldkxr.getRoot(), newkxr.getRoot(), differ );
        return differ;
    }

    /**
     * Differences are recorded in differ's tree by full path, so the recursion needs no diff node
     * argument.
     */
    static void _makeDiff( KxrFile.Entry oldkxr, KxrFile.Entry newkxr, KxrDiff differ ) throws IOException {
        KxrFile.Entry old[] = oldkxr.getList();
        for( int i = 0; i < old.length; i++ ) {
            KxrFile.Entry ol = old[i];
            KxrFile.Entry nl = newkxr.getEntry( ol.getName() );
            // Directories named CVS on the old side are skipped together with everything inside
            // them.
            if( ol.getName().equals( "CVS" ) && ol.isDirectory() ) {
                // ignore..
            } else if( nl == null ) {
                // removed entry!
                differ.root.createDiff( ol.path(), 3, null );
            } else if( ol.isDirectory() ) {
                // recurse into the directory
                _makeDiff( ol, nl, differ );
            } else {
                byte[] olb = null;
                byte[] nnl = null;
                // Contents are read and compared only when sizes match, since a different size
                // already proves a change; when equal-sized bytes differ, nnl is reused below
                // instead of being read again.
                if( ol.size() == nl.size() ) {
                    olb = new byte[ol.size()];
                    ol.getData( olb );
                    nnl = new byte[nl.size()];
                    nl.getData( nnl );
                    if( Arrays.equals( olb, nnl ) ) {
                        continue;
                    }
                }
                if( nnl == null ) {
                    nnl = new byte[nl.size()];
                    nl.getData( nnl );
                }
                // A change is stored as type 1 holding the full new contents, not a byte-level
                // delta.
                differ.root.createDiff( ol.path(), 1, nnl );
            }
        }
        KxrFile.Entry nn[] = newkxr.getList();
        for( int i = 0; i < nn.length; i++ ) {
            KxrFile.Entry nl = nn[i];
            KxrFile.Entry ol = oldkxr.getEntry( nl.getName() );
            if( ol == null ) {
                _addDiff( nl, differ );
            }
        }
    }

    /**
     * Records every file under nl as type 2 with its full bytes. Directories get no node of their
     * own, so an empty new directory leaves no trace, while nonempty ones appear as intermediate
     * nodes built by createDiff.
     */
    static void _addDiff( KxrFile.Entry nl, KxrDiff differ ) throws IOException {
        if( nl.isDirectory() ) {
            KxrFile.Entry nn[] = nl.getList();
            for( int i = 0; i < nn.length; i++ ) {
                _addDiff( nn[i], differ );
            }
        } else {
            // added entry!
            byte data[] = new byte[nl.size()];
            nl.getData( data );
            differ.root.createDiff( nl.path(), 2, data );
        }
    }

    /**
     * One node of the diff tree. data holds full file contents for updates and adds and is null
     * for directories and deletions; only the first childnum slots of children are valid.
     */
    public static class Entry {
        public KxrDiff.Entry parent;
        public String name = "";
        public int type;
        public byte data[];

        public int childnum;
        public Entry children[];

        /**
         * Prints only nodes that carry data or a deletion, with the data length or -1;
         * intermediate nodes print nothing but are still recursed.
         */
        public void dump() {
            if( data != null ) {
                System.out.println( path() + ":" + " " + type + " " + data.length );
            } else if( type == 3 ) {
                System.out.println( path() + ":" + " " + type + " -1" );
            }
            for( int i = 0; i < childnum; i++ ) {
                children[i].dump();
            }
        }

        /**
         * With the root named "", a child a of the root gives "//a", since the root adds a bare
         * "/".
         */
        public String path() {
            StringBuffer b = new StringBuffer();
            Entry fe = this;
            while( fe != null ) {
                b.insert( 0, "/" + fe.name );
                fe = fe.parent;
            }
            return b.toString();
        }

        /**
         * Copies all six fields by reference, parent included, so data and the children array are
         * shared with e rather than duplicated.
         */
        void set( Entry e ) {
            this.parent = e.parent;
            this.type = e.type;
            this.name = e.name;
            this.data = e.data;
            this.childnum = e.childnum;
            this.children = e.children;
        }

        /**
         * Linear search by exact name, returning the first match or null.
         */
        public Entry getEntry( String name ) {
            for( int i = 0; i < childnum; i++ ) {
                if( children[i].name.equals( name ) ) {
                    return children[i];
                }
            }
            return null;
        }

        /**
         * Walks or builds the path below this node and stamps the last node with type and data.
         * Parsing starts at index 2, skipping two leading characters such as the "//" path()
         * yields for a child of an unnamed root. For "//a/b.txt", the '/' at 3 gives segment "a",
         * created as a type 0 node if absent; no '/' follows index 4, so "b.txt" is the leaf. A
         * repeated path reuses the leaf and overwrites its type and data.
         */
        public Entry createDiff( String name, int type, byte data[] ) {
            Entry cur = this;
            int ps;
            for( ps = 2; ; ) {
                int pe = name.indexOf( '/', ps );
                if( pe < 0 ) {
                    break;
                }
                String n = name.substring( ps, pe );
                if( cur.getEntry( n ) != null ) {
                    cur = cur.getEntry( n );
                } else {
                    cur = cur.create();
                    cur.name = n;
                }
                ps = pe + 1;
            }
            String n = name.substring( ps );
            if( cur.getEntry( n ) != null ) {
                cur = cur.getEntry( n );
            } else {
                cur = cur.create();
                cur.name = n;
            }
            cur.type = type;
            cur.data = data;
            System.out.println( ( type == 1 ? "U" : type == 2 ? "A" : "D" ) + " : " + name + " " + ( data == null ? -1 : data.length ) );
            return cur;
        }

        /**
         * Appends a child whose parent is this node. Capacity starts at 20 and, when full, grows
         * to childnum + 20 with the first childnum slots copied, so the 21st child grows the array
         * to 40.
         */
        Entry create() {
            if( children == null ) {
                children = new Entry[20];
            } else if( children.length <= childnum ) {
                Entry tmp[] = children;
                children = new Entry[childnum + 20];
                System.arraycopy( tmp, 0, children, 0, childnum );
            }
            Entry e = new Entry();
            e.parent = this;
            children[childnum++] = e;

            return e;
        }

        /**
         * Pre-order record: type as one byte, name as UTF, data length as an int (0 for null) plus
         * the bytes, then childnum as a short and each child in turn.
         */
        public void writeExternal( ObjectOutput out ) throws IOException {
            out.writeByte( this.type );
            out.writeUTF( this.name );
            out.writeInt( data == null ? 0 : data.length );
            if( data != null ) {
                out.write( data );
            }
            out.writeShort( childnum );
            for( int i = 0; i < childnum; i++ ) {
                children[i].writeExternal( out );
            }
        }

        /**
         * Mirrors writeExternal field for field. A size of 0 leaves data null, so an empty array
         * and no data read back alike. children is sized exactly to childnum, and each child's
         * parent is set to this node.
         */
        public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
            type = in.readByte();
            name = in.readUTF();
            int size = in.readInt();
            if( size > 0 ) {
                data = new byte[size];
                in.readFully( data );
            }
            childnum = in.readShort();
            if( childnum > 0 ) {
                children = new Entry[childnum];
                for( int i = 0; i < childnum; i++ ) {
                    children[i] = new Entry();
                    children[i].parent = this;
                    children[i].readExternal( in );
                }
            }
        }
    }

    public KxrDiff.Entry root;

    public void writeExternal( ObjectOutput out ) throws IOException {
        root.writeExternal( out );
    }

    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        root = new KxrDiff.Entry();
        root.readExternal( in );
    }

    /**
     * The first argument picks the command; each archive is opened from two arguments passed to
     * KxrFile.open with a mode, read-write only for update.
     */
    public static void main( String args[] ) throws Exception {
        String cmd = args[0];

        if( cmd.equals( "check" ) ) {
            KxrFile kxr = KxrFile.open( args[1], args[2], "r" );
            dump( kxr.getRoot() );
            kxr.close();
        } else if( cmd.equals( "update" ) ) {
            KxrFile kxr = KxrFile.open( args[1], args[2], "rw" );
            KxrResource kxrr = new KxrResource( kxr.getRoot() );
            for( int i = 3; i < args.length; i++ ) {
                File file = new File( args[i] );
                DataInputStream in = new DataInputStream( new FileInputStream( file ) );
                byte data[] = new byte[(int)file.length()];
                in.readFully( data );
                in.close();
                String name = args[i];
                // The prefix up to and including "classes/" (eight characters) is cut, then the
                // part after the last '/' is dropped to get the parent directory:
                // "build/classes/raldelin/io/X.class" becomes "raldelin/io/X.class" and then
                // "raldelin/io". A '/' must remain after the cut, or substring(0, -1) throws.
                int pnum = name.indexOf( "classes/" );
                if( pnum >= 0 ) {
                    name = name.substring( pnum + 8 );
                }
                System.out.println( name + " " + data.length );
                name = name.substring( 0, name.lastIndexOf( "/" ) );
                KxrResource ppath = (KxrResource)kxrr.getResource( name );
                System.out.println( ppath.getPath() );
                kxr.create( ppath.e, file.getName(), data, 0 );
            }
            kxr.close();
        } else if( cmd.equals( "ext" ) ) {
            // Each named resource's content is written to a file in the current directory named
            // after the path's last segment.
            KxrFile kxr = KxrFile.open( args[1], args[2], "r" );
            KxrResource kxrr = new KxrResource( kxr.getRoot() );
            for( int i = 3; i < args.length; i++ ) {
                String name = args[i];
                KxrResource ppath = (KxrResource)kxrr.getResource( name );
                byte data[] = (byte[])ppath.getContent();
                File file = new File( args[i].substring( args[i].lastIndexOf( '/' ) + 1 ) );
                DataOutputStream out = new DataOutputStream( new FileOutputStream( file ) );
                out.write( data );
                out.close();
                System.out.println( name + " " + data.length );
            }
            kxr.close();
        } else {
            // Any other first argument is taken as two archive open pairs, old then new. The diff
            // is measured and dumped, and the compressed diff, a patch's entry for the package, is
            // written to the fifth argument when one is given.
            KxrFile nkxr = KxrFile.open( args[0], args[1], "r" );
            KxrFile ikxr = KxrFile.open( args[2], args[3], "r" );
            KxrDiff make = makeDiff( nkxr, ikxr );

            // Both sizes come from serializing the diff; the compressed form is the one written to
            // the fifth argument.
            System.out.println( "DIFF SIZE : " + RaldelinUtil.toByteArray( make ).length );
            System.out.println( "DIFF COMPRESS SIZE : " + RaldelinUtil.compress( make ).length );

            make.root.dump();
            if( args.length > 4 ) {
                FileOutputStream out = new FileOutputStream( args[4] );
                out.write( RaldelinUtil.compress( make ) );
                out.close();
            }
            nkxr.close();
            ikxr.close();
        }
    }

    /**
     * Prints each entry's path and size depth first, plus a line naming each directory. File bytes
     * are read and discarded, so a failing read surfaces as an IOException from the check command.
     */
    public static void dump( KxrFile.Entry e ) throws IOException {
        System.out.println( e.path() + " " + e.size );
        if( e.isdir ) {
            System.out.println( " - " + e.getName() );
            for( int i = 0; i < e.children.length; i++ ) {
                dump( e.children[i] );
            }
        } else {
            byte data[] = new byte[e.size];
            e.getData( data );
        }
    }
}
