/*
 * Runs request/response commands over one channel of a TCPConnection. setConnection registers a
 * TerminalTranseiver on channel ch; command writes a Command, records it in sent by id, and waits
 * on that Command's monitor until received stores the reply and calls notifyAll, or the timeout
 * passes. Incoming calls go through the handlers on the receive thread first; if any returns 0,
 * invokeRequest runs the handlers again on handlerpool. Each packet's cipher is seeded from readX
 * or writeX and stores its end state back there, so each direction must be processed one packet at
 * a time in order. TerminalTranseiverSDOA also accepts frames marked by four 0xff bytes and a
 * length prefix.
 */
package raldelin.net;

import ga2.data.net.AmpedException;
import ga2.data.net.GA2CommandRegistry;
import ga2.server.ChannelCommandHandler;
import ga2.server.ChannelServerEntry;
import ga2.server.LogKPI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import raldelin.io.DecryptInputStream;
import raldelin.io.EncryptOutputStream;
import raldelin.io.ExternalizerInputStream;
import raldelin.io.ExternalizerOutputStream;
import raldelin.io.StreamTool;
import raldelin.util.Inttable;
import raldelin.util.ThreadPool;

/**
 * TCPConnection クラスのオブジェクトをコマンドの送受信に利用するクラス。リクエスト&レスポンス型の
 * コマンドの送受信を提供する。また、コマンドの受け取りのためのハンドラを登録して、実際のコマンド
 * ハンドラクラスと依存関係を最小にするようにしている。
 */
public class Terminal {
  TCPConnection con;
  /**
   * setConnection registers on this channel and dispose removes from it, so changing it in between
   * leaves the transceiver registered.
   */
  int ch = 7;
  TerminalTranseiver trans;
  int timeout = 10000;
  /**
   * incrementAndGet makes ids start at 1 per Terminal; replies are matched to pending commands
   * only by this id.
   */
  final AtomicInteger nextcmdid = new AtomicInteger();
  /**
   * Pending commands by id; entries leave on reply, timeout, failed write or a reply that fails to
   * parse.
   */
  final Inttable sent = new Inttable();
  int cmdhndrnum = 0;
  /**
   * Fixed capacity: an eleventh addCommandHandler throws ArrayIndexOutOfBoundsException.
   */
  final CommandHandler[] cmdhndr = new CommandHandler[10];
  ThreadPool handlerpool;
  /**
   * Volatile so the cipher state stored after one packet is seen by whichever thread handles the
   * next.
   */
  volatile int readX;
  volatile int writeX;
  public Terminal() {
  }

  /**
   * 受け取ったコマンドの処理を行うコマンドハンドラの登録。登録と逆順に呼ばれ、handleCommand
   * の結果によっては後続の処理は行われない。
   */
  public void addCommandHandler(CommandHandler h) {
    // Handlers are scanned from the highest index down, so the last one added is asked first.
    cmdhndr[cmdhndrnum++] = h;
  }

  /**
   * コマンドハンドラを実行するためのスレッドプールの設定。一般に、コマンドハンドラは重い処理を行う
   * ことがあるので、ここに TCPConnection のスレッドを使うのは適切ではない。このターミナルの担当分で
   * 処理系のスレッドとは別に一つ以上のスレッドを起動してもらうべきである。
   */
  public void setCommandHandlerThreadPool(ThreadPool p) {
    handlerpool = p;
  }

  /**
   * コマンドの送信ログがこの時間だけ放置されたらタイムアウトエラーとする。
   */
  public void setTimeOut(int to) {
    timeout = to;
  }

  /**
   * タイムアウトの値を取り出す。
   */
  public int getTimeOut() {
    return timeout;
  }

  /**
   * 使用する TCPConnection を設定する。
   * このメソッドでは接続のチャネル通信用に新しく TerminalTranseiver を生成し登録する。
   */
  public void setConnection(TCPConnection c) {
    con = c;
    // Only the transceiver is replaced; readX and writeX keep their current values.
    trans = new TerminalTranseiver(this);
    con.registerTranseiver(ch, trans);
  }

  /**
   * 使用する TerminalTranseiver のオブジェクトを指定可能とした版。
   */
  public void setConnection(TCPConnection c, TerminalTranseiver tt) {
    con = c;
    trans = tt;
    con.registerTranseiver(ch, tt);
  }

  /**
   * 設定された、コネクション固有の TerminalTranseiver を得る。
   */
  public TerminalTranseiver getTranseiver() {
    return trans;
  }

  /**
   * Terminal オブジェクトを破棄する。
   * TCPConnection からトランシーバの登録を外し、null を代入する。
   */
  public void dispose() {
    // Afterwards command and onewayCommand dereference the null con before anything else, so the
    // Terminal cannot be reused.
    con.removeTranseiver(ch);
    con = null;
  }

  /**
   * コマンドの発行。サーバーへコマンドを送信しサーバーの処理完了を待つ。
   * 戻り値もサーバーで処理されたものが返ってくる。
   * 通信が途切れた場合、あるいは一定時間が経過しても応答がない場合は例外がスローされる。
   */
  public Object command(String cmd, Object arg) throws Exception {
    return command(cmd, arg, timeout);
  }
  public Object command(String cmd, Object arg, int timeout) throws Exception {
    if(!con.isConnected())
      throw new IOException("TCPConnection closed.");
    int cmdid = GA2CommandRegistry.getID(cmd);
    Command c = new Command(0, nextcmdid.incrementAndGet(), cmdid, false, arg);
    // Recorded before writing so a reply that arrives before this thread reaches wait still finds
    // its entry.
    synchronized(sent) {
      sent.put(c.id, c);
    }
    try {
      this.con.write(ch, c);
    }catch(Exception e) {
      synchronized(sent) {
        sent.remove(c.id);
      }
      throw e;
    }
    long t0 = System.currentTimeMillis();
    synchronized(c) {
      while(!c.consumed)
      {
        // Waits only for the remaining time, so spurious wake-ups do not extend the limit: with
        // timeout 10000, a wake after 4000 ms waits 6000 more; the break stops wait(0), which
        // would mean forever.
        int dt = (int)(System.currentTimeMillis() - t0);
        if(dt >= timeout) break;
        c.wait(timeout - dt);
      }
      if(!c.consumed) {
        // The entry is removed, so a reply arriving after the timeout finds nothing in sent and is
        // discarded.
        synchronized(sent) {
          sent.remove(c.id);
        }
        throw new InterruptedException("command timeout : " + cmd + " id:" + c.id + " time:" + (System.currentTimeMillis() - t0));
      }
      // A type 6 reply carries the remote handler's exception, which is rethrown here; a type 5
      // reply sets ret to null, so an unknown command returns null.
      if(c.type == 6)
        throw (Exception)c.ret;
      return c.ret;
    }
  }

  /**
   * コマンドの発行。サーバーへコマンドを送信した段階で復帰する。
   * 接続が切れている場合は例外がスローされる。OnewayHandler を指定した場合、
   * レスポンスはそのハンドラで受け取る。
   */
  public void onewayCommand(OnewayHandler h, String cmd, Object arg) throws IOException {
    if(!con.isConnected())
      throw new IOException("TCPConnection closed.");
    int cmdid = GA2CommandRegistry.getID(cmd);
    // With a handler it is sent as a normal call (type 0) and kept in sent so the reply reaches
    // the handler; without one it goes as type 2 and nothing is kept.
    Command c = new Command((h == null) ? 2 : 0, nextcmdid.incrementAndGet(), cmdid, false, arg);
    c.oneway = true;
    c.onewayhandler = h;
    if(h != null)// ハンドラがなければ応答を受け取る必要がないので登録しない
      synchronized(sent) {
        sent.put(c.id, c);
      }
    this.con.write(ch, c);
  }
  void invokeRequest(Command c) throws IOException {
    if(this.handlerpool == null)
      throw new IOException("CommandHandlerThreadPool has not initialized...");
    // Runs on a pool thread with onReceiveThread false and its own retBuf, so it does not share
    // the transceiver's buffer.
    handlerpool.start(new Runnable() {
        public void run() {
          Object[] retBuf = new Object[1];
          // Here a return of 0 has no special meaning: any value other than 1 moves on to the next
          // handler.
          for(int l = cmdhndrnum-1; l >= 0; l--) {
            int i;
            try {
              i = cmdhndr[l].handleCommand(Terminal.this, false, c.cmd, c.arg, retBuf);
            }catch(Exception e) {
              if(e instanceof AmpedException) {
                AmpedException ae = (AmpedException)e;
                ChannelServerEntry cse = null;
                if(cmdhndr[l] instanceof ChannelCommandHandler) {
                  ChannelCommandHandler cch = (ChannelCommandHandler)cmdhndr[l];
                  cse = cch.getEntry();
                }
                LogKPI.log(ae, cse, c.arg);
              }
              if(c.oneway) {
                System.err.println("invokeRequest oneway handleCommand error : " + c.cmd + " " + c.arg);
                e.printStackTrace();
              }
              // The exception is sent back as a type 6 reply even for oneway calls; a failed write
              // is ignored.
              Command retc = new Command(6, c.id, c.cmd, c.oneway, e);
              try {
                con.write(ch, retc);
              }catch(java.io.IOException ioe) {
              }
              return;
            }
            switch(i) {
            case 1:
              // Oneway calls are answered only when the handler produced a non-null result; normal
              // calls are always answered, even with null.
              if((!c.oneway) || (retBuf[0] != null)) {
                Command retc = new Command(1, c.id, c.cmd, c.oneway, retBuf[0]);
                try {
                  con.write(ch, retc);
                }catch(Exception ioe) {
                  ioe.printStackTrace();
                  System.err.println("command return error : " + c + " " + this);
                }
              }
              return;
            }
          }
          // Reached when no handler returned 1; type 5 is sent for oneway calls too.
          Command retc = new Command(5, c.id, c.cmd, c.oneway, null);
          try {
            con.write(ch, retc);
          }catch(java.io.IOException ioe) {
          }
        }
      });
  }
  /**
   * Serves both as the wire message and as the local pending record; onewayhandler, consumed and
   * ret are never serialized.
   */
  static class Command {
    /** 0: call, 1: return, 2: oneway call, 3: dispose, 5: no such command, 6: exception */
    int type;
    int id;
    int cmd;
    boolean oneway;
    Object arg;
    OnewayHandler onewayhandler;
    boolean consumed;
    Object ret;
    long removetime;
    Command() {
    }
    Command(int t, int i, int c, boolean o, Object a) {
      type = t;
      id = i;
      cmd = c;
      oneway = o;
      arg = a;
    }
    public String toString() {
      return "Terminal.Command type:" + type + " id:" + id + " cmd:" + cmd + " oneway:" + oneway + " arg:" + arg;
    }
    public void writeExternal(ObjectOutput out) throws IOException {
      StreamTool.writePackedInt(id, out);
      // type takes the low 7 bits and oneway the top bit, so types must stay below 128; for
      // example type 2 with oneway set is written as 0x82.
      out.writeByte((type | (oneway ? 0x80 : 0)));
      StreamTool.writeSignedPackedInt(cmd, out);
      out.writeObject(arg);
    }
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      id = StreamTool.readPackedInt(in);
      // Masking with 0xff undoes readByte's sign extension before splitting the bits.
      int i = in.readByte()&0xff;
      type = (i & 0x7f);
      oneway = (i & 0x80) != 0;
      cmd = StreamTool.readSignedPackedInt(in);
      arg = in.readObject();
    }
  }
  /**
   * コマンドハンドラインターフェイス。handleCommand が 1 を返すと後続のハンドラは呼ばれない。
   * 受信スレッドでの呼び出しで 0 が返された場合、スレッドプールで改めて呼び出される。
   */
  public static interface CommandHandler {
    /**
     * retBuf[0] に戻り値を設定する。
     */
    public int handleCommand(Terminal terminal, boolean onReceiveThread, int cmd, Object arg, Object[] retBuf) throws Exception;
  }
  public static interface OnewayHandler {
    public void handleOnewayReturn(int cmd, Object result);
  }
  public static class TerminalTranseiver implements Transeiver {
    Terminal term;
    /**
     * Shared by all calls on the receive thread; received clears it before each handler.
     */
    final Object[] retBuf = new Object[1];
    public TerminalTranseiver(Terminal t) {
      this.term = t;
    }
    public void readCommand(Command c, Object src, int ch, InputStream in) throws IOException, ClassNotFoundException {
      // readX is updated only after a full successful parse, so a packet that throws leaves the
      // stored state as it was.
      DecryptInputStream cis = new DecryptInputStream(in, this.term.readX);
      ExternalizerInputStream eis = new ExternalizerInputStream(cis, false);
      // The two marker bytes are checked after decryption, before any command field is read.
      if(eis.read() != 0x00)
        throw new IOException("Packet Valid Check 1 failed...");
      if(eis.read() != 0xff)
        throw new IOException("Packet Valid Check 2 failed...");
      c.readExternal(eis);
      this.term.readX = cis.getX();
    }
    public void received(Object src, int ch, InputStream in) throws IOException, ClassNotFoundException {
      Command c = new Command();
      try{
        readCommand(c, src, ch, in);
      }catch(Exception e) {
        Command sentc;
        synchronized(this.term.sent) {
          // c.id holds whatever was parsed before the failure (0 if none); removing that entry
          // without notifying means a thread waiting in command for it runs until its timeout.
          sentc = (Command)term.sent.remove(c.id);
        }
        if(sentc != null)
          System.err.println("Terminal.Command reading fault. cmd:" + c.cmd + " id:" + c.id + " type:" + c.type +
                             "  sent cmd:" + sentc.cmd);
        else
          System.err.println("Terminal.Command reading fault. cmd:" + c.cmd + " id:" + c.id + " type:" + c.type);
        if(e instanceof IOException)
          throw (IOException)e;
        if(e instanceof ClassNotFoundException)
          throw (ClassNotFoundException)e;
        if(e instanceof RuntimeException)
          throw (RuntimeException)e;
        throw new IOException("Unknown error "+e.getMessage());
      }
      switch(c.type) {
      case 0:
      case 2:
        // Records that some handler asked for pool handling by returning 0; the pool then runs
        // every handler again from the top, not only the one that returned 0.
        boolean doinvoke = false;
        for(int l = this.term.cmdhndrnum - 1; l >= 0; l--) {
          retBuf[0] = null;
          int i;
          try {
            i = this.term.cmdhndr[l].handleCommand(this.term, true, c.cmd, c.arg, retBuf);
          }catch(Exception e) {
            if(e instanceof AmpedException) {
              AmpedException ae = (AmpedException)e;
              ChannelServerEntry cse = null;
              if(this.term.cmdhndr[l] instanceof ChannelCommandHandler) {
                ChannelCommandHandler cch = (ChannelCommandHandler)this.term.cmdhndr[l];
                cse = cch.getEntry();
              }
              LogKPI.log(ae, cse, c.arg);
            }
            if(c.oneway) {
              System.err.println("received oneway handleCommand error : " + c.cmd + " " + c.arg);
              e.printStackTrace();
            }
            Command retc = new Command(6, c.id, c.cmd, c.oneway, e);
            try {
              this.term.con.write(ch, retc);
            }catch(java.io.IOException ioe) {
            }
            return;
          }
          switch(i) {
          case 0:
            doinvoke = true;
            break;
          case 1:
            // Only type 0 calls get a reply here, so a type 2 call that a handler claims is
            // answered with nothing; a failed write here propagates out of received.
            if(c.type == 0) {
              Command retc = new Command(1, c.id, c.cmd,  c.oneway, retBuf[0]);
              this.term.con.write(ch, retc);
            }
            return;
          default:
            break;
          }
        }
        if(doinvoke)
          this.term.invokeRequest(c);
        else {
          // No handler returned 1 or 0: type 5 is sent back, including for type 2 calls.
          Command retc = new Command(5, c.id, c.cmd, c.oneway, null);
          this.term.con.write(ch, retc);
        }
        break;
      case 1:
      case 5:
        Command sentc;
        synchronized(this.term.sent) {
          sentc = (Command)this.term.sent.remove(c.id);
        }
        if(sentc == null) {
          // No pending entry: the reply is for a timed-out or unrecorded command, and it is
          // reported only if it carries an exception.
          if(c.oneway && (c.arg instanceof Exception)) {
            System.err.println("Unhandled Terminal Exception cmd:sentc == null");
            ((Exception)c.arg).printStackTrace();
          }
        }else if(sentc.oneway) {
          if(sentc.onewayhandler != null)
            sentc.onewayhandler.handleOnewayReturn(sentc.cmd, c.arg);
          else if(c.arg instanceof Exception) {
            System.err.println("Unhandled Terminal Exception cmd:" + sentc.cmd);
            ((Exception)c.arg).printStackTrace();
          }
        }else {
          // Fields are set under the command's monitor that command waits on, so the waiter sees
          // consumed and ret together.
          synchronized(sentc) {
            sentc.type = c.type;
            sentc.ret = c.arg;
            sentc.consumed = true;
            sentc.notifyAll();
          }
        }
        break;
      case 3:
        // A type 3 message removes this Terminal's transceiver from its connection.
        term.dispose();
        break;
      case 6:
        Command sentc2;
        synchronized(this.term.sent) {
          sentc2 = (Command)this.term.sent.remove(c.id);
        }
        if(sentc2 != null) {
          // A oneway handler receives the exception as its result; otherwise the waiting command
          // sees type 6 and rethrows it.
          if(sentc2.onewayhandler != null)
            sentc2.onewayhandler.handleOnewayReturn(sentc2.cmd, c.arg);
          else
            synchronized(sentc2) {
              sentc2.type = c.type;
              sentc2.ret = c.arg;
              sentc2.consumed = true;
              sentc2.notifyAll();
            }
        }
        break;
      }
    }
    public void send(Object obj, Object src, int ch, OutputStream out) throws IOException {
      // Mirrors readCommand: the cipher starts from writeX, and its end state is stored back for
      // the next packet.
      EncryptOutputStream cos = new EncryptOutputStream(out, this.term.writeX);
      ExternalizerOutputStream eos = new ExternalizerOutputStream(cos, false);
      eos.write(0x00);
      eos.write(0xff);
      ((Command)obj).writeExternal(eos);
      eos.flush();
      this.term.writeX = cos.getX();
    }
  }

  public static class TerminalTranseiverSDOA extends TerminalTranseiver {
    public TerminalTranseiverSDOA(Terminal t) {
      super(t);
    }
    public void readCommand(Command c, Object src, int ch, InputStream in) throws IOException, ClassNotFoundException {
      // mark(4) and reset let a normal packet be reread from its first byte; on a stream without
      // mark support, reset throws IOException.
      in.mark(4);
      int magic1 = in.read();
      int magic2 = in.read();
      int magic3 = in.read();
      int magic4 = in.read();
      if(magic1 == 0xff && magic2 == 0xff && magic3 == 0xff && magic4 == 0xff) {
        // SDOA type request
        int size = (in.read() << 24) | (in.read() << 16) | (in.read() << 8) | (in.read());
        if(size < 0)
          throw new IOException("Invalid SDOA packet size : " + size);
        // This path uses no marker bytes and no cipher state, so readX is left unchanged.
        byte[] data = readPacket(in, size);
        decodeGPK(data);
        ByteArrayInputStream bais= new ByteArrayInputStream(data);
        ExternalizerInputStream eis = new ExternalizerInputStream(bais, false);
        c.readExternal(eis);
      }else {
        in.reset();
        super.readCommand(c, src, ch, in);
      }
    }
    /**
     * Writes the same framing readCommand accepts; size is taken before encodeGPK, so encoding
     * must keep the array length.
     */
    public void sendGPK(Object obj, Object src, int ch, OutputStream out) throws IOException  {
      out.write(0xff);
      out.write(0xff);
      out.write(0xff);
      out.write(0xff);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ExternalizerOutputStream eos = new ExternalizerOutputStream(baos, false);
      ((Command)obj).writeExternal(eos);
      eos.flush();
      byte[] data = baos.toByteArray();
      int size = data.length;
      encodeGPK(data);
      out.write((size >> 24) & 0xff);
      out.write((size >> 16) & 0xff);
      out.write((size >> 8) & 0xff);
      out.write((size) & 0xff);
      out.write(data);
      out.flush();
    }
    private static byte[] readPacket(InputStream in, int size) throws IOException {
      // The chunk is capped at 8192 so a large declared size does not allocate all at once: 20000
      // is read as 8192, 8192 and 3616; size 0 returns an empty array.
      byte[] chunk = new byte[Math.min(size, 8192)];
      ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
      int remain = size;
      while(remain > 0) {
        int n = in.read(chunk, 0, Math.min(remain, chunk.length));
        if(n < 0)
          throw new IOException("SDOA packet truncated : " + (size - remain) + "/" + size);
        buf.write(chunk, 0, n);
        remain -= n;
      }
      return buf.toByteArray();
    }
    /**
     * Both leave the data unchanged here unless a subclass overrides them.
     */
    void decodeGPK(byte[] data){}
    void encodeGPK(byte[] data){}
  }
}
