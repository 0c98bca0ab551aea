/*
 * Runs a game launcher. It reads command-line flags, loads the game settings, and builds a
 * fixed-layout Swing window. Then, still on the worker thread that called start, it moves any
 * leftover update cache into place, reads the installed version, checks the package URLs,
 * downloads and patches when needed, and only then enables the start buttons. All widget changes
 * are posted to the event thread with invokeLater or invokeAndWait. The volatile flags unstable
 * and succeeded are shared between that worker thread and the button and window listeners. The
 * updater reports back through the ProgressHandler methods at the end of the class.
 */
package ga2.client;

import ga2.data.AmpedExternalizer;
import ga2.data.EntranceInfo;
import ga2.setting.GameSetting;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.MissingResourceException;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import raldelin.io.Externalizer;
import raldelin.io.Resource;

/**
 * Serves as its own updater progress handler, so PackageUpdater callbacks land in setVersion,
 * setMessage and setProgress below.
 */
public class GA2LauncherOld implements PackageUpdater.ProgressHandler{

  
    /**
     * The dists directory differs on Mac OS X. Its cache subdirectory holds files that are later
     * moved into the working directory.
     */
    private String distsName = PlatformInfo.IS_OS_MACOSX ? "update/macdists" : "update/dists";
    private File appDists = new File(distsName + "/cache");
    /**
     * Assigned once in start from GameSetting.getSetting(); every listener reads its localized
     * texts through it, so no UI text can be fetched before start has loaded the settings.
     */
    GameSetting set;
    
    /**
     * The whole launcher runs on a fresh thread rather than the event thread, so the sleeps and
     * network calls in start never freeze the window; this is why every UI change in start is
     * posted to the event thread.
     */
    public static void main( final String[] args ){        
        Thread.currentThread().setContextClassLoader(GA2LauncherOld.class.getClassLoader());
        
        new Thread(){
            public void run(){
                Thread.currentThread().setContextClassLoader(GA2LauncherOld.class.getClassLoader());
                
                GA2LauncherOld launcher = new GA2LauncherOld();
                try {
                    launcher.start(args);
                } catch (Exception e) {e.printStackTrace();}       
            }
        }.start();
        
        
        
    }
    
    
    private String titleText = "GetAmped2 Launcher";
    /**
     * True only while patching and moving files; window closing and the exit, start and safe-start
     * buttons ignore clicks while it is set. It is volatile because the worker thread writes it
     * and the event thread reads it.
     */
    private volatile boolean unstable;
    /**
     * Set true only when the whole update sequence in start ends with continued still true; the
     * start button refuses to launch until then.
     */
    private volatile boolean succeeded;
    private PackageUpdater updater;
    
    /* ui を構成するコンポーネント群 */
    private JProgressBar progessBar;
    private JButton startButton;
    private JButton safeButton;
    private JLabel progressLabel;
    private JLabel versionLabel;
    private JButton exitButton;
    private JFrame frame;
    private JEditorPane htmlPane;
    
    /* idとpassword，クライアントをたちあげる */
    private String id = "";
    private String password = "";
    private int portal = 0;
    private String pkgurl = "";
    
    /**
     * Kept so the start button can forward every launcher argument unchanged to the game process.
     */
    String[] appargs;
    /**
     * Index into set.entrance, chosen with -entrance; a value outside that array makes start throw
     * at the lookup below.
     */
    int entranceid = 0;
    EntranceInfo entrance;
    /**
     * Must run off the event thread, because it sleeps and uses invokeAndWait. The order matters:
     * settings before any localized text, the frame before any progress message, the cache move
     * before the version check, and the version check before download and patch.
     */
    public void start(String[] args) throws InterruptedException {
        /*
         * preparation
         */
        this.appargs = args;
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        
        /* set look and feel */        
        UIManager.LookAndFeelInfo[] lookAndFeels = UIManager.getInstalledLookAndFeels();
        // Only on Windows: takes the first installed look and feel whose class name contains
        // WindowsLookAndFeel; if setting it throws, the loop keeps searching, and it stops after
        // the first success.
        for (int i = 0; i < lookAndFeels.length; i++) {   
            if( PlatformInfo.IS_OS_WINDOWS )
                if( lookAndFeels[i].getClassName().indexOf("WindowsLookAndFeel") >= 0 ){
                    try{
                        UIManager.setLookAndFeel(lookAndFeels[i].getClassName());                
                        break; /* use windows l&f */ 
                    }catch(Exception e){ e.printStackTrace(); }
                }
        }

        /* process arguments */
        for (int i = 1; i < args.length; i++) {
            // Each argument is read as the value of the flag just before it. For
            // {"-id","abc","-portal","x"}, id becomes "abc" and portal falls back to 0; a flag in
            // the last position has no value and is ignored. -entrance has no catch, so a
            // non-numeric value aborts start.
            if( args[i-1].equals("-id") )
                this.id = args[i];
            else if( args[i-1].equals("-password") )
                this.password = args[i];
            else if( args[i-1].equals("-portal") ){
                try{
                    this.portal = Integer.parseInt(args[i]);
                }catch(NumberFormatException e){
                	this.portal = 0;
                }
            }else if( args[i-1].equals("-url") ){
                this.pkgurl = args[i];
            } else if (args[i-1].equals("-entrance")){
            	this.entranceid = Integer.parseInt(args[i]);
            }
        }
        
        /*
         * initialize game setting
         */
        Externalizer.setDefault( AmpedExternalizer.getExternalizer());        
        // Settings must load before any getLocalText call; a failure is rethrown unchecked and
        // ends start before any window appears.
        try{
            GameSetting.initSettingForLauncher(new File("bin/gs.kxr"));
        }catch(Exception e){
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        this.set = GameSetting.getSetting();
        this.entrance = set.entrance[this.entranceid];
        
        /*
         * initialize visual components
         */
        /* initialize component style */        
        Font font = (Font)UIManager.get("Button.font");
        // When the look and feel supplies a button font, the same face is kept at size 12.
        if( font != null )
            UIManager.put("Button.font", new Font(font.getName(), font.getStyle(), 12));
        UIManager.put("Button.margin", new Insets(2, 5, 2, 5));
        
        /* initialize updater */
        this.updater = new PackageUpdater(this);

        /* preparing frame */
        this.frame = new JFrame(this.set.getLocalText("$launcher.title"));
        // Every absolute position below is derived from this 580x510 size; for example, the bottom
        // buttons sit at y = 510 - 82 = 428.
        this.frame.setSize(580, 510);
        this.frame.setIconImage(null);
        Dimension dim = toolkit.getScreenSize();
        // Centers the window: on a 1920x1080 screen this gives x = 960 - 290 = 670 and y = 540 -
        // 255 = 285.
        this.frame.setLocation(dim.width/2 - frame.getWidth()/2, dim.height/2 - frame.getHeight()/2);
        this.frame.setResizable(false);
        // Closing is left to the listener, which exits unless a patch is in progress.
        this.frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        this.frame.addWindowListener( new WindowAdapter(){
            public void windowClosing(WindowEvent we){
                if( unstable ) return;                
                
                System.exit(0);
            }
        });
        try{
            // The icon comes from the class-loader resource bytes; an IOException here aborts
            // start.
            byte[] iconBytes = getClassLoaderResource("ga2/client/resources/icon_16x16.png");
            this.frame.setIconImage(ImageIO.read(new ByteArrayInputStream(iconBytes)));
        }catch(IOException e){
            e.printStackTrace();
            throw new RuntimeException(e);                        
        }
        
        // The null layout means every child is placed only by its own setBounds call.
        JPanel pane = new JPanel(null, true);
        this.frame.getContentPane().add(pane);
        
        /* html content */
        this.htmlPane = new JEditorPane();
        this.htmlPane.setMargin(new Insets(0,0,0,0));
        this.htmlPane.setEditable(false);        

        JScrollPane scrollPane = new JScrollPane(htmlPane);
        // The information pane is 580 - 30 = 550 wide and 510 - 150 - 92 = 268 high, leaving the
        // top 150 pixels for the title art and the bottom for the buttons.
        scrollPane.setBounds(12, 150, frame.getWidth()-(12*2+6), frame.getHeight()-150-92);
        scrollPane.getVerticalScrollBar().setUnitIncrement(4);
        pane.add(scrollPane);
                
        /* progress bar */
        this.progessBar = new JProgressBar();
        this.progessBar.setBounds(246, 34, 284, 18);
        pane.add(progessBar);
        
        /* progress message */
        this.progressLabel = new JLabel();        
        this.progressLabel.setBounds(224, 96, 324, 24);
        this.progressLabel.setHorizontalAlignment(JLabel.CENTER);
        pane.add(progressLabel);          

        /* version message */
        this.versionLabel = new JLabel();
        this.versionLabel.setBounds(474, 120, 98, 24);
        this.versionLabel.setHorizontalAlignment(JLabel.LEFT);
        this.versionLabel.setForeground(Color.WHITE);
        pane.add(versionLabel);
        
        /* title logo*/  
        ImageIcon icon;
        try{
            icon = new ImageIcon( getClassLoaderResource("ga2/client/resources/titleback.png") );
        }catch(IOException e){ throw new RuntimeException(e); }        
        
        JLabel titleLabel = new JLabel(icon);
        // Added after the progress bar and labels, so it has a higher index and Swing paints it
        // first, beneath those widgets.
        titleLabel.setBounds(0, 0, icon.getIconWidth(), icon.getIconHeight());
        pane.add(titleLabel);
        
        /* preparing buttons */        
        /* web site button */
        try{
            icon = new ImageIcon(getClassLoaderResource("ga2/client/resources/icon_web.png"));
        }catch(IOException e){ throw new RuntimeException(e); }
        JButton webButton = new JButton( this.set.getLocalText("$launcher.button.web"), icon);
        webButton.setFont(new Font(font.getName(), font.getStyle(), 11));
        webButton.setHorizontalAlignment( JButton.LEFT );
        webButton.setIconTextGap(8);
        // The web button sits at the bottom left, at (12, 428).
        webButton.setBounds(12, frame.getHeight()-82, 134, 46);
        webButton.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                try{
                    // Opens the selected entrance's website in the system browser; failures are
                    // only printed.
                    PlatformInfo.launchBrowser(entrance.website);
                }catch(IOException e){ e.printStackTrace(); }                
            }
        });        
        pane.add(webButton);

        /* start button */
        try{
            icon = new ImageIcon(getClassLoaderResource("ga2/client/resources/icon_game.png"));
        }catch(IOException e){ throw new RuntimeException(e); }
        this.startButton = new JButton(this.set.getLocalText("$launcher.button.start"), icon);
        this.startButton.setHorizontalAlignment( JButton.LEFT );
        this.startButton.setIconTextGap(8);
        this.startButton.setSize(134, 46);
        this.startButton.setLocation(234, frame.getHeight()-82);
        this.startButton.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                // Clicks are ignored during patching; before a successful update they only show an
                // error dialog.
                if( unstable ) return;                    
                if( !succeeded ){
                    JOptionPane.showMessageDialog(frame, set.getLocalText("$launcher.message1"), titleText, JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                try{
                    // The command line is the executable, -launch, -clientlog, then every launcher
                    // argument verbatim; for example, args {"-id","abc"} append "-id","abc".
                    ArrayList launchArgs = new ArrayList();
                    launchArgs.add("ga2.exe");
                    launchArgs.add("-launch");
                    launchArgs.add("-clientlog");
                    for (int i = 0; i < appargs.length; i++) {
                        launchArgs.add(appargs[i]);
                    }
                    Runtime.getRuntime().exec((String[])launchArgs.toArray(new String[launchArgs.size()]));
                    
                    // exec does not wait for the child, so the launcher pauses a second and then
                    // exits.
                    Thread.sleep(1000);
                    System.exit(0);
                }catch(Exception e){ e.printStackTrace(); }                
            }
        });
        pane.add(this.startButton);
        
        /* safe start button */
        this.safeButton = new JButton(this.set.getLocalText("$launcher.button.safestart"));
        this.safeButton.setBounds(388, frame.getHeight()-82+18, 84, 28);
        this.safeButton.addActionListener( new ActionListener(){
            public void actionPerformed(ActionEvent ae){
                if( unstable ) return;           
                
                try{                
                    // The safe start runs only when the checksum matches. The command keeps only
                    // set values: id "abc" and portal 3 give "programs/cosmic -launch -safe -id
                    // abc -portal 3". If the checked file is missing, the IOException skips the
                    // exit and the launcher stays open.
                    if( checksum() ){
                        String command = "programs/cosmic -launch -safe";
                        if( !id.equals("") )
                            command += " -id "+id;
                        if( !password.equals(""))
                            command += " -password "+password;
                        if( portal != 0 )
                            command += " -portal "+portal;
                        Runtime.getRuntime().exec(command);
                        Thread.sleep(2000);
                    }else{
                        JOptionPane.showMessageDialog(frame, set.getLocalText("$launcher.message7"), titleText, JOptionPane.ERROR_MESSAGE);
                    }
                    // Reached after a launch or after the mismatch dialog is dismissed; either way
                    // the launcher ends.
                    System.exit(0);
                }catch(Exception e){ e.printStackTrace(); }                
            }
        });
        pane.add(this.safeButton);
        
        /* exit button */
        this.exitButton = new JButton( this.set.getLocalText("$launcher.button.exit") );
        this.exitButton.setBounds(478, frame.getHeight()-82+18, 84, 28);
        this.exitButton.addActionListener( new ActionListener(){
           public void actionPerformed(ActionEvent ae){
                if( unstable ) return;
                System.exit(0);
           }
        });
        pane.add(exitButton);
        
        /* game icon */
        try{
            icon = new ImageIcon(getClassLoaderResource("ga2/client/resources/icon_game.png"));
        }catch(IOException e){ throw new RuntimeException(e); }        
        
        /* default */
        startButton.setEnabled(false);
        safeButton.setEnabled(false);
        progessBar.setStringPainted(true);
        
        /* show frame */
        SwingUtilities.invokeLater(new Runnable(){ public void run(){
            try{
                // Loads the entrance information page; on IOException the pane stays empty but the
                // frame is still shown.
                htmlPane.setPage(entrance.information);
                htmlPane.addHyperlinkListener( new HyperlinkListener(){
                    public void hyperlinkUpdate(HyperlinkEvent he){
                        if( he.getEventType() == HyperlinkEvent.EventType.ACTIVATED){
                            try{
                                // Activated links open in the external browser instead of inside
                                // the pane.
                                PlatformInfo.launchBrowser(he.getURL().toString());
                            }catch(IOException e){ e.printStackTrace(); }
                        }
                    }
                });
            }catch(IOException ioe){
                ioe.printStackTrace();
            }
            
            htmlPane.getDocument().addDocumentListener( new DocumentListener(){
                public void changedUpdate(DocumentEvent de){}
                public void insertUpdate(DocumentEvent de){}
                public void removeUpdate(DocumentEvent de){}
            });
            
            // adjust the frame width to the actual window border insets
            Insets border = frame.getInsets();
            // The layout assumes 3-pixel side borders. With 8-pixel insets the width becomes 580 -
            // 6 + 16 = 590, so the content area keeps the intended width.
            if( border.left != 3 || border.right != 3 ){
                Dimension d = frame.getSize();
                frame.setSize(d.width - 6 + border.left + border.right, d.height);
            }
            frame.show();
        }});        

        /* ensure to move dists */
        if( appDists.exists() ){
            boolean success = move(appDists, new File("."));
            if( !success ){
                invokeProgressAndDialog(null, set.getLocalText("$launcher.message6"));
                Thread.sleep(500);
                System.exit(0);
            }
        }
        
        /* start package updating */
        Thread.sleep(600);
        SwingUtilities.invokeLater(new Runnable(){ public void run(){
            progressLabel.setText(set.getLocalText("$launcher.progress1"));
            progessBar.setIndeterminate(true);
        }});

        /* get current version */
        String currentVersion;
        boolean noversion;
        // If reading the version fails, a dialog is shown and the launcher exits. The return after
        // System.exit lets the compiler treat currentVersion as assigned below.
        try{
            currentVersion = this.updater.getCurrentVersion();            
            System.out.println( "CURRENT VERSION : " + currentVersion );
            SwingUtilities.invokeLater( new Runnable(){ public void run(){
                versionLabel.setText( "Version: " + currentVersion );              
            }});
            noversion = false;
        }catch(Exception e){
            e.printStackTrace();
            Thread.sleep(2000);
            invokeProgressAndDialog(set.getLocalText("$launcher.progress2"), set.getLocalText("$launcher.message2"));
            Thread.sleep(500);
            System.exit(0);
            return;
        }
        try{
            // An empty version string sets noversion, which skips the version check, so need stays
            // false.
            noversion = currentVersion.equals("");
        }catch(NumberFormatException e){
            e.printStackTrace();
        }
        
        /* process patches */
        ArrayList urlList = new ArrayList();
        // A -url argument replaces the entrance's package list; null entries in that list are
        // skipped.
        if( !pkgurl.equals("") ){
            urlList.add(pkgurl);
        }else{
            try{
            for (int i = 0; i < entrance.packageinfo.length; i++) {
                String url = entrance.packageinfo[i];
                if (url != null){
                    urlList.add(url);
                }
            }
            }catch(MissingResourceException e){}
        }
        // continued says whether later steps may run; need says whether the version check asked
        // for an update.
        boolean continued = true;
        boolean need = false;
        try {
            if (!noversion) {
                need = this.updater.versionCheck((String[]) urlList.toArray(new String[0]));
            }
        } catch (IOException e) {
            continued = false;
            e.printStackTrace();
            Thread.sleep(1500);
            invokeProgressAndDialog(set.getLocalText("$launcher.progress3"), null);
        } catch (IllegalStateException e) {
            continued = false;
            Thread.sleep(3000);
            invokeProgressAndDialog(set.getLocalText("$launcher.progress11"),
                                    set.getLocalText("$launcher.message5"));
        } catch (Exception e) {
            continued = false;
            e.printStackTrace();
            Thread.sleep(3000);
            invokeProgressAndDialog(set.getLocalText("$launcher.progress11"),
                                    set.getLocalText("$launcher.message3"));
        }
        
        Thread.sleep(2000);
        
        // With no update needed, only a status text is shown. Otherwise the packages are
        // downloaded, and a failed download adds an error dialog.
        if(continued) {
            if (!need) {
                invokeProgressAndDialog(set.getLocalText("$launcher.progress4"), null);
            } else {
                if (!noversion)
                    continued = processDownload();
                if(!continued)
                    invokeProgressAndDialog(null, this.set.getLocalText("$launcher.message3"));
            }
        }
        // Patching runs with unstable set, so window closing and all buttons are ignored. After a
        // successful patch the cache is moved into place, and unstable is cleared whatever the
        // outcome.
        if( need && continued ){
            unstable = true;
            continued = processPatch();
            if( continued ){
                if( appDists.exists() ){
                   continued = move(appDists, new File(".") );
                   if( !continued )
                       invokeProgressAndDialog(null, set.getLocalText("$launcher.message6"));
                }
            }else{                
                invokeProgressAndDialog(null, this.set.getLocalText("$launcher.message4"));
            }
            
            unstable = false;
            if( continued )
                invokeProgressAndDialog(this.set.getLocalText("$launcher.progress10"), null);
        }
        
        // succeeded is set before the buttons are enabled, so the first click on start already
        // passes its check.
        if( continued ){
            succeeded = true;
            SwingUtilities.invokeLater( new Runnable(){ public void run(){
               startButton.setEnabled(true);
               safeButton.setEnabled(true);
            }});
        }
        
        // The bar leaves indeterminate mode whether or not the update succeeded.
        SwingUtilities.invokeLater( new Runnable(){ public void run(){
            progessBar.setIndeterminate(false);
        }});
    }
    
    /**
     * Switches the bar to determinate mode so setProgress percentages show, then downloads. It
     * returns false with a status text on failure, printing the wrapped cause when there is one.
     */
    private boolean processDownload() throws InterruptedException{
        SwingUtilities.invokeLater( new Runnable(){ public void run(){
           progressLabel.setText( set.getLocalText("$launcher.progress5") );
           progessBar.setIndeterminate(false);
        }
        });
        
        try{
            this.updater.download();
            return true;
        }catch(MalformedURLException e){
            e.printStackTrace();
            Thread.sleep(1000);
            invokeProgressAndDialog( set.getLocalText("$launcher.progress6"), null);
            return false;
        }catch(Exception e){
            Throwable e2 = e.getCause();
            if( e2 == null ) e2 = e;
            e2.printStackTrace();
            invokeProgressAndDialog(set.getLocalText("$launcher.progress7"), null);
            return false;
        }
    }
    
    /**
     * The exit button is disabled while patching and re-enabled only on success, when the label
     * shows the version returned by the patch; after a failure it stays disabled.
     */
    private boolean processPatch() throws InterruptedException{
        SwingUtilities.invokeLater(new Runnable(){ public void run(){
            exitButton.setEnabled(false);
            progressLabel.setText( set.getLocalText("$launcher.progress8"));
        }});
        
        try{
            final String version = this.updater.patch_individual();
            SwingUtilities.invokeLater(new Runnable(){ public void run(){
                versionLabel.setText("Version: " + version);
                exitButton.setEnabled(true);
            }});
            return true;
        }catch(Exception e){
            invokeProgressAndDialog( set.getLocalText("$launcher.progress9"), null);
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * invokeAndWait blocks the worker until the label is set and any dialog is dismissed, so a
     * following System.exit waits for the user. A null argument skips that part. It must not be
     * called from the event thread, where invokeAndWait throws an Error.
     */
    private void invokeProgressAndDialog(final String progress, final String message) throws InterruptedException{
        try {
            SwingUtilities.invokeAndWait( new Runnable(){ public void run(){
                if( progress != null )
                    progressLabel.setText( progress );
                if( message != null )
                    JOptionPane.showMessageDialog(frame, message, titleText, JOptionPane.ERROR_MESSAGE);
            }});
        }catch(InvocationTargetException e){ e.printStackTrace(); }
    }

    /**
     * Computes a CRC32 of the file in 2048-byte chunks and compares it with a fixed constant; a
     * missing file throws FileNotFoundException instead of returning false.
     */
    private boolean checksum() throws IOException{
        CRC32 crc = new CRC32();
        InputStream in = new FileInputStream("jre/bin/client/jvm.dll");
        try{
            byte[] buff = new byte[2048];
            int readSize = 0;
            while( (readSize=in.read(buff)) != -1)
                crc.update(buff, 0, readSize);
        }finally{
            in.close();
        }
        long sum = crc.getValue();
        
        if( sum == 440186905L )
            return true;
        
        return false;
    }
    
    /* returns bytes of class loader resource */
    public static byte[] getClassLoaderResource( String path ) throws IOException{
        Resource resource = Resource.fromClass( GA2LauncherOld.class, path );
        Object content = resource.getContent();        
        return (content instanceof byte[] ? (byte[])content : null);
    }
    
    
    /** progress handler implementation */
    public void setVersion(final String ver){
        SwingUtilities.invokeLater( new Runnable(){ public void run(){
            versionLabel.setText( "VERSION : "+ver);
        }});
    }
    public void setMessage(final String s){
        SwingUtilities.invokeLater( new Runnable(){ public void run(){
            progressLabel.setText(s);
        }});
    }
    /**
     * Only i is used, as a percentage out of 100 (i = 45 fills 45%); the size and count arguments
     * are ignored.
     */
    public void setProgress( final int i, int loadsize, int dlmax, int dlnum){
        SwingUtilities.invokeLater( new Runnable(){ public void run(){
            progessBar.setMaximum(100);
            progessBar.setValue(i);
        }});
    }
    
    /**
     * Deletes children before their directory, since a non-empty directory cannot be deleted. The
     * non-short-circuit | keeps trying every entry after a failure, and the result is true only if
     * all deletions succeeded.
     */
    public static boolean deleteRecursively(File file){
        boolean failed = false;
        if( file.isDirectory() ){
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                failed = (!deleteRecursively(files[i]) | failed );
            }
        }
        failed = (!file.delete() | failed);
        return !failed;
    }  
    
    /**
     * Copies files and directories recursively, merging into dst. For example, cache/bin/a.jar
     * copied to "." becomes ./bin/a.jar, with parent directories created as needed. Returns false
     * if src is missing or any part of the copy fails.
     */
    public static boolean copy( File src, File dst ){        
        if( !src.exists() ) return false;
        
        if( src.isDirectory() ){
            String[] files = src.list();
            boolean failed = false;
            for (int i = 0; i < files.length; i++) {
                failed = ( !copy( new File(src, files[i]), new File(dst, files[i])) | failed);
            }
            return !failed;
        }
        
        File parent = dst.getParentFile();
        if(!parent.exists()){
            boolean success = parent.mkdirs();
            if(!success) return false;
        }
        if( !parent.isDirectory() ) return false;
               
        /* perform copy */
        try{
            InputStream in = new FileInputStream(src);
            try{
                OutputStream out = new FileOutputStream(dst);
                try{
                    byte[] buff = new byte[8192];
                    int readSize;
                    while( (readSize=in.read(buff)) != -1)
                        out.write(buff, 0, readSize);
                    out.flush();
                }finally{
                    out.close();
                }
            }finally{
                in.close();
            }
        }catch(IOException e){
            return false;
        }
        
        // Keeps the source modification time on the copy.
        dst.setLastModified(src.lastModified());
        return true;
    }
    /**
     * Tries a rename first; when that fails, it copies and then deletes the source. The delete
     * result is ignored, so the return value reflects only the rename or the copy.
     */
    public static boolean move(File src, File dst){
        boolean success = src.renameTo(dst);
        if( !success ){
            success = copy(src, dst);
            if(success)
                deleteRecursively(src);
        }        
        return success;
    }
}
