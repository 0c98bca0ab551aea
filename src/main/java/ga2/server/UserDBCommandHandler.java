/*
 * Terminal command handler that, for command 1000, looks up a connected user by the name hash of a
 * user id and forwards a URL to that user's terminal, returning the terminal's reply.
 */
package ga2.server;

import raldelin.net.Terminal;
import raldelin.util.RaldelinUtil;

public class UserDBCommandHandler implements Terminal.CommandHandler {

    public static final int CMD_SDOAURLTOCLIENT = 1000;

    ChannelServerProcess proc;

    public int handleCommand(Terminal term, boolean returnable, int cmd, Object args, Object[] rets) throws Exception {
        int code = cmd;

        // Code 0 yields -1, and positive codes with returnable set yield 0 without being handled;
        // all other codes, known or not, clear rets[0] and yield 1.
        if (code == 0) return -1;
        if (code > 0 && returnable) return 0;
        rets[0] = null;

        switch (code) {

            case CMD_SDOAURLTOCLIENT:
                rets[0] = sendURLToClient((String) RaldelinUtil.argv(args, 0), (String) RaldelinUtil.argv(args, 1));
                break;

        }

        return 1;
    }

    Object sendURLToClient(String uid, String url) throws Exception {
        ChannelServerEntry e = proc.getEntryByUserID(RaldelinUtil.getNameHash(uid));
        System.out.println("sendURLToClient!!!! " + uid + " " + url);
        if (e == null) throw new Exception("sendURLToClient user not found. uid:" + uid);
        Object o = e.term.command("sdoaurltoclient", url);
        System.out.println("sendURLToClient ret:" + o);
        // An Exception that comes back as the reply is rethrown, so it reaches the caller as a
        // failure rather than as a value.
        if (o instanceof Exception) throw (Exception) o;
        return o;
    }

}
