/*
 * Sends login, logout, point-balance and point-charge requests to two remote line-based servers,
 * one for authentication and one for accounting, and turns their replies into return values or
 * AmpedException codes. Each request is built as apostrophe-separated fields ending in the escaped
 * terminator field, then handed to a ConnectionPool. The pool lends one of its pre-opened sockets
 * to the calling thread, writes the line plus CRLF, reads one reply line and takes the socket
 * back. Both pools are opened in the constructor and closed by shutdown, and every request method
 * repeats its request up to five times while the pool returns no reply. runThread and main drive
 * concurrent login/logout load against a server.
 */
package ga2.server.db;

import ga2.data.net.AmpedException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import raldelin.util.ServerTime;

public class GASHServerConnector {
    /**
     * Lower bound for the authentication pool size, and the size main asks for.
     */
    public static final int NUM_GASH_CONNECTION = 10;

    private static final String CRLF = "\r\n";
    /**
     * Java escapes make this the four literal characters backslash, r, backslash, n, sent as the
     * last text field of every request; the real line end is the CRLF that sendAndRecv writes
     * after it.
     */
    private static final String TERMINATER = "\\r\\n";

    /**
     * Reply tokens that certify looks for with contains(), so the order of its tests decides which
     * token wins when a reply holds more than one.
     */
    private static final String CERTIFICATE_SUCCESS = "ServiceAccount_Authorized";
    private static final String CERTIFICATE_WRONG_ID = "Wrong_ID_or_Password";
    private static final String CERTIFICATE_NOTFOUND = "No_Such_ServiceAccount";
    private static final String CERTIFICATE_LOCKED  = "ServiceAccount_Locked";
    private static final String CERTIFICATE_LOCKED_PKI  = "ServiceAccount_Locked_PKI";
    private static final String CERTIFICATE_LOCKED_OTP  = "ServiceAccount_Locked_OTP";
    private static final String CERTIFICATE_LOCKED_DES  = "ServiceAccount_Locked_DES";
    private static final String CERTIFICATE_NOTAVAILABLE = "Service_Not_Available";
    private static final String CERTIFICATE_NO_ENOUGH_POINT = "No_Enough_Point";
    private static final String ACCOUNT_SUCCESS = "Accounting_Request_Processing";
    private static final String CERTIFICATE_WRONG_EVENTOTP = "Wrong_EventOTP";
    private static final String CERTIFICATE_WRONG_OTP = "Wrong_OTP";

    private String serviceCode;
    private String region;

    private ConnectionPool authConn;
    private ConnectionPool accConn;

    /**
     * setting[0] and setting[1] are the authentication and accounting endpoints, setting[2] the
     * service code and setting[3] the region; fewer than four entries raises
     * ArrayIndexOutOfBoundsException.
     */
    public GASHServerConnector(int numConnection, String setting[]) throws Exception{
        this(numConnection, new InetPoint(setting[0]), new InetPoint(setting[1]), setting[2], setting[3]);
    }

    public GASHServerConnector(int numConnection, InetPoint auth, InetPoint acc, String serviceCode, String region) throws IOException{
        this.serviceCode = serviceCode;
        this.region = region;
        try{
            // The authentication pool never has fewer than 10 sockets: numConnection 4 gives 10,
            // 20 gives 20; the accounting pool is fixed at 10.
            authConn = new ConnectionPool(Math.max(numConnection, NUM_GASH_CONNECTION));
            authConn.setup(auth.getHostName(), auth.getPort());

            accConn = new ConnectionPool(10);
            accConn.setup(acc.getHostName(), acc.getPort());
        }catch(IOException e){
            // Closes whatever was opened before the failure; a pool that is still null or only
            // partly set up throws inside shutdown, and those exceptions are ignored there.
            shutdown();
            throw e;
        }
    }

    /**
     * Each pool is closed in its own try so a failure in the first still lets the second be
     * closed; all errors, including a null pool, are dropped.
     */
    public void shutdown(){
        try{ authConn.shutdown(); }catch(Exception e){}
        try{ accConn.shutdown(); }catch(Exception e){}
    }

    //로그인시 사용. OTP 오류를 제외한 인증 실패는 모두 48번 Exception으로 통일한다.
    public void certify(String uid, String password, String ipstr) throws IOException, AmpedException{
        // Rejects an apostrophe or line break in any field, since it would split or end the
        // request; a null value passes and is sent as the text "null".
        if(!isFieldValue(uid) || !isFieldValue(password) || !isFieldValue(ipstr)){
            throw new AmpedException(48, "invalid field value");
        }
        String authenticationFlag = "1"; //인증
        String type = "I";
        String duplicateCheck = "0"; //복수 로그인
        // Nine fields, each followed by an apostrophe, then the terminator field: service code,
        // region, uid, password, flag "1", type "I", duplicate flag "0", client IP and the uid
        // again.
        String message =
                serviceCode + "'" +
                region + "'" +
                uid + "'" +
                password + "'" +
                authenticationFlag + "'" +
                type + "'" +
                duplicateCheck + "'" +
                ipstr + "'" +
                uid + "'" + //packet id gen
                TERMINATER;
        String result = null;
        int retry = 0;
        // retry++ < 5 allows attempts with retry 0 to 4, so five sends at most; sendAndRecv
        // returns null only after it has replaced a broken socket, and throws IOException if it
        // cannot reconnect, which ends the method.
        while(result == null && retry++ < 5){
            result = authConn.sendAndRecv(message);
        }
        // The password field is masked before the request text goes into an exception message.
        int pwStart = (serviceCode + "'" + region + "'" + uid + "'").length();
        // With service code "SC", region "TX" and uid "bob", pwStart is the length of
        // "SC'TX'bob'", 10; a 4-character password is cut from 10 to 14 and "****" put in its
        // place. String.valueOf keeps this aligned for a null password, which was concatenated as
        // "null".
        message = message.substring(0, pwStart) + "****" + message.substring(pwStart + String.valueOf(password).length());
        // Five failed attempts count as an ordinary login failure, code 48, with the masked
        // request in the message.
        if(result == null) throw new AmpedException(48, message + "  ,result = " + result);

        // Only the authorized token returns normally; every other outcome throws.
        if(result.contains(CERTIFICATE_SUCCESS)){
            return;
        } else if(result.contains(CERTIFICATE_WRONG_ID)){
            throw new AmpedException(48, message + "  ,result = " + result);
        } else if(result.contains(CERTIFICATE_NOTFOUND)){
            throw new AmpedException(48, message + "  ,result = " + result);
        } else if(result.contains(CERTIFICATE_WRONG_EVENTOTP)){
            // Only the two OTP errors get their own codes, 192 and 193, so the caller can tell
            // them apart from other failures.
            throw new AmpedException(192, message + "  ,result = " + result);
        } else if(result.contains(CERTIFICATE_WRONG_OTP)){
            throw new AmpedException(193, message + "  ,result = " + result);
        } else if(result.contains(CERTIFICATE_LOCKED)){
            if(result.contains(CERTIFICATE_LOCKED_PKI)){
                throw new AmpedException(48, message + "  ,result = " + result);
            } else if(result.contains(CERTIFICATE_LOCKED_OTP)){
                throw new AmpedException(48, message + "  ,result = " + result);
            } else if(result.contains(CERTIFICATE_LOCKED_DES)){
                throw new AmpedException(48, message + "  ,result = " + result);
            } else {
                throw new AmpedException(48, message + "  ,result = " + result);
            }
        } else if(result.contains(CERTIFICATE_NOTAVAILABLE)){
            throw new AmpedException(48, message + "  ,result = " + result);
        } else if(result.contains(CERTIFICATE_NO_ENOUGH_POINT)){
            throw new AmpedException(48, message + "  ,result = " + result);
        } else {
            throw new AmpedException(48, message + "  ,result = " + result);
        }
    }

    //로그아웃시 사용.
    public void loggedout(String uid, String ipstr) throws IOException{
        // Invalid fields make logout a silent no-op instead of an exception.
        if(!isFieldValue(uid) || !isFieldValue(ipstr)) return;
        String type = "R";
        String loginTime = "";
        String logoutTime = "";
        String message =
                serviceCode + "'" +
                region + "'" +
                uid + "'" +
                type + "'" +
                loginTime + "'" +
                logoutTime + "'" +
                ipstr + "'" +
                uid + "'" + //packet id gen
                TERMINATER;
        String result = null;
        int retry = 0;
        while(result == null && retry++ < 5){
            // The reply text is discarded; only an IOException from a failed reconnect leaves this
            // method.
            result = accConn.sendAndRecv(message);
        }
    }

    //GASH 유저가 가진 포인트를 반환한다
    public int queryUserPoint(String uid, String password, String ipstr) throws IOException, AmpedException{
        if(!isFieldValue(uid) || !isFieldValue(password) || !isFieldValue(ipstr)){
            // Failures of the point query use code 255 instead of the login code 48.
            throw new AmpedException(255, "invalid field value");
        }
        String authenticationFlag = "0";
        String type = "P";
        String duplicateCheck = "0"; //복수 로그인
        // A constant packet id is sent in place of the uid that certify uses.
        String packetID = "aaaaaaa";
        String message =
                serviceCode + "'" +
                region + "'" +
                uid + "'" +
                password + "'" +
                authenticationFlag + "'" +
                type + "'" +
                duplicateCheck + "'" +
                ipstr + "'" +
                packetID + "'" +
                TERMINATER;
        String result = null;
        int retry = 0;
        // The balance query goes to the authentication pool with flag "0" and type "P", unlike
        // chargeUserPoint, which uses the accounting pool.
        while(result == null && retry++ < 5){
            result = authConn.sendAndRecv(message);
        }
        int pwStart = (serviceCode + "'" + region + "'" + uid + "'").length();
        message = message.substring(0, pwStart) + "****" + message.substring(pwStart + String.valueOf(password).length());
        if(result == null) throw new AmpedException(255, message + "  ,result = " + result);
        try{
            //응답의 첫 ';'와 마지막 ';' 사이가 포인트 값
            String ptstr = result.substring(result.indexOf(';') + 1, result.lastIndexOf(';'));
            // For a reply "A;1500;" the text between the first and last ';' is "1500", giving
            // 1500. With no ';' substring(0, -1) throws, with one ';' the start passes the end,
            // and non-digits make parseInt throw; each of these is turned into code 255.
            return Integer.parseInt(ptstr);
        } catch(RuntimeException ex){
            throw new AmpedException(255, message + "  ,result = " + result);
        }
    }

    //GASH 유저의 포인트를 업데이트 한다
    public void chargeUserPoint(String uid, String password, String ipstr, int p) throws IOException, AmpedException{
        // Only uid and ipstr are checked here, and the request has no password field.
        if(!isFieldValue(uid) || !isFieldValue(ipstr)){
            throw new AmpedException(255, "invalid field value");
        }
        String type = "P";
        String shopTime = "";
        String memo = "aaaaaa";
        String packetID = "aaaaaaa";

        Calendar cal = ServerTime.getCalendarInstance();
        // Two-digit year, month and day, then 24-hour hour, minute and second, each zero-padded,
        // taken from the ServerTime calendar.
        shopTime = String.format("%ty-%tm-%td %tH:%tM:%tS", cal, cal, cal, cal, cal, cal);

        // Fields: service code, region, uid, type "P", purchase time, the amount p in decimal,
        // client IP, a constant memo and a constant packet id.
        String message =
                serviceCode + "'" +
                region + "'" +
                uid + "'" +
                type + "'" +
                shopTime + "'" +
                p + "'" +
                ipstr + "'" +
                memo + "'" +
                packetID + "'" +
                TERMINATER;
        String result = null;
        int retry = 0;
        while(result == null && retry++ < 5){
            result = accConn.sendAndRecv(message);
        }
        // Only a missing reply raises 255; the reply text is not inspected. The request has no
        // password, so it goes into the message unmasked.
        if(result == null) throw new AmpedException(255, message + "  ,result = " + result);
    }

    //필드 구분자(')와 줄바꿈은 필드 값에 들어갈 수 없다
    private static boolean isFieldValue(String s){
        // Returns true for null, so a null field is let through.
        return s == null || (s.indexOf('\'') < 0 && s.indexOf('\r') < 0 && s.indexOf('\n') < 0);
    }

    /**
     * One socket's writer and reader, tagged with the pool slot it occupies.
     */
    static class ReaderWriter{
        /**
         * Index into ConnectionPool.readerWriter, used to put a replacement socket into the same
         * slot after a failure.
         */
        public final int idx;
        public PrintWriter writer;
        public BufferedReader reader;

        public ReaderWriter(int idx, PrintWriter writer, BufferedReader reader){
            this.idx = idx;
            this.writer = writer;
            this.reader = reader;
        }
        public void shutdown() throws IOException{
            writer.close();
            reader.close();
        }
    }

    /**
     * Fixed-size pool of sockets to one host and port that hands each socket to one thread at a
     * time and reconnects a socket when an exchange on it fails.
     */
    class ConnectionPool{
        final int numConnection;
        /**
         * Every socket by slot, including ones lent out; shutdown walks this array.
         */
        final ReaderWriter readerWriter[];
        /**
         * Idle sockets only; it is also the monitor that guards the pool list and wcnt and that
         * waiting threads wait on.
         */
        final ArrayList pool = new ArrayList();
        /**
         * Number of threads blocked in pool.wait(), so returns call notifyAll only when someone is
         * waiting.
         */
        int wcnt = 0;

        String host;
        int port;

        ConnectionPool(int numConnection){
            this.numConnection = numConnection;
            this.readerWriter = new ReaderWriter[numConnection];
        }

        void setup(String host, int port) throws IOException{
            this.host = host;
            this.port = port;

            // Sockets are all opened up front; if one connect throws, the later slots stay null
            // and the exception reaches the constructor.
            for(int i = 0; i < numConnection; i++){
                readerWriter[i] = createRW(i, host, port);
                pool.add(readerWriter[i]);
            }
        }

        void shutdown() throws Exception{
            Exception eKept = null;
            // Keeps going after a failed close so every slot is tried, then throws the last
            // exception seen; a null slot shows up as a NullPointerException.
            for(int i = 0; i < readerWriter.length; i++){
                try{
                    readerWriter[i].shutdown();
                } catch(Exception e){
                    eKept = e;
                }
            }
            if(eKept != null) throw eKept;
        }

        ReaderWriter createRW(int idx, String host, int port) throws IOException{
            Socket s = new Socket(host, port);
            // Requests are encoded as UTF-8 and flushed explicitly by sendAndRecv.
            PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8")));
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            return new ReaderWriter(idx, out, in);
        }

        /**
         * Returns the reply line, or null when the exchange failed but the socket was replaced;
         * throws IOException only when reconnecting fails. In both failure cases the slot's socket
         * goes back to the pool.
         */
        String sendAndRecv(String data) throws IOException{
            String result = null;
            ReaderWriter rw;
            synchronized(pool){
                // The loop re-checks after every wake-up because notifyAll wakes all waiters and
                // only one may get the returned socket; interrupts are swallowed, so a waiting
                // thread keeps waiting.
                while(pool.size() == 0){
                    wcnt++;
                    try{ pool.wait(); }catch(InterruptedException e){}
                    wcnt--;
                }
                // Takes the most recently returned socket.
                rw = (ReaderWriter)pool.remove(pool.size()-1);
            }
            // The write and read run outside the lock, so other threads can use other sockets at
            // the same time.
            try{
                rw.writer.print(data);
                rw.writer.print(CRLF);
                rw.writer.flush();
                result = rw.reader.readLine();
                // End of stream is turned into an exception so it goes through the same reconnect
                // path as a write or read error.
                if(result == null) throw new IOException("connection closed by server");
            }catch(Exception e){
                e.printStackTrace();
                try{
                    rw.reader.close();
                    rw.writer.close();
                }catch(Exception e1){}
                //실패한 연결은 새 연결로 교체한다
                int idx = rw.idx;
                readerWriter[idx] = null;
                try{
                    // On success the new socket is returned to the pool below while result stays
                    // null, which makes the caller's loop try again.
                    rw = readerWriter[idx] = createRW(idx, host, port);
                }catch(IOException e2){
                    // The closed connection goes back so the next use replaces it again.
                    readerWriter[idx] = rw;
                    synchronized(pool){
                        pool.add(rw);
                        if(wcnt > 0) pool.notifyAll();
                    }
                    // Rethrown after the socket is returned, so waiting threads are not left
                    // without it.
                    throw e2;
                }
            }
            // Normal path and successful reconnect both end here, putting the socket back and
            // waking waiters if any.
            synchronized(pool){
                pool.add(rw);
                if(wcnt > 0) pool.notifyAll();
            }
            return result;
        }
    }

    // conn test...
    static Random random = new Random();
    /**
     * Simulated client: after a random delay it logs in, stays logged in for a random time and
     * logs out; any exception ends the thread without output.
     */
    Thread runThread(final String uid, final String pw, final String ipstr){
        Thread t = new Thread(){
            @Override
            public void run(){
                try{
                    // 100 to 1099 ms before login, then 30 to about 90 seconds before logout.
                    sleep(100 + random.nextInt(1000));
                    certify(uid, pw, ipstr);
                    sleep(30000 + random.nextInt(60000));
                    loggedout(uid, ipstr);
                }catch(Exception e){}
            }
        };
        t.start();
        return t;
    }

    public static void main(String args[]) throws Exception{
        // 20 threads share 10 auth connections, so some threads have to wait in sendAndRecv.
        // The GASH+ host is the first argument, 127.0.0.1 (the stand-in host.GASHStandIn) if none.
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        // Authentication on port 5412 and accounting on 5413 of the same host.
        GASHServerConnector gconn = new GASHServerConnector(NUM_GASH_CONNECTION,
                new InetPoint("tcp://" + host + ":5412"),
                new InetPoint("tcp://" + host + ":5413"),
                "SERVICE_CODE", "TX");

        ArrayList threads = new ArrayList();

        threads.add(gconn.runThread("testuser01", "PASSWORD",  "172.16.251.245"));
        threads.add(gconn.runThread("testuser02", "PASSWORD", "172.16.251.245"));
        threads.add(gconn.runThread("testuser03", "PASSWORD", "172.16.251.245"));
        threads.add(gconn.runThread("testuser04", "PASSWORD", "172.16.251.245"));
        threads.add(gconn.runThread("testuser05", "PASSWORD", "172.16.251.245"));
        threads.add(gconn.runThread("testuser06", "PASSWORD", "172.16.251.245"));
        threads.add(gconn.runThread("testuser07", "PASSWORD", "172.16.251.245"));
        threads.add(gconn.runThread("testuser08", "PASSWORD", "172.16.251.245"));
        threads.add(gconn.runThread("testuser09", "PASSWORD", "172.16.251.245"));
        threads.add(gconn.runThread("testuser10", "PASSWORD", "172.16.251.245"));
        threads.add(gconn.runThread("testuser11", "PASSWORD", "172.16.251.245"));
        threads.add(gconn.runThread("testuser12", "PASSWORD", "172.16.251.245"));
        threads.add(gconn.runThread("testuser13", "PASSWORD", "172.16.251.245"));
        threads.add(gconn.runThread("testuser14", "PASSWORD", "172.16.251.245"));
        threads.add(gconn.runThread("testuser15", "PASSWORD", "172.16.251.245"));
        threads.add(gconn.runThread("testuser16", "PASSWORD", "172.16.251.245"));
        threads.add(gconn.runThread("testuser17", "PASSWORD", "172.16.251.245"));
        threads.add(gconn.runThread("testuser18", "PASSWORD", "172.16.251.245"));
        threads.add(gconn.runThread("testuser19", "PASSWORD", "172.16.251.245"));
        threads.add(gconn.runThread("testuser20", "PASSWORD", "172.16.251.245"));

        System.out.println("launched");
        // Waits for every client thread before closing the pools, so no request is cut off by
        // shutdown.
        for(int i = 0; i < threads.size(); i++){
            Thread t = (Thread)threads.get(i);
            t.join();
        }
        System.out.println("all done");

        gconn.shutdown();
    }
}
