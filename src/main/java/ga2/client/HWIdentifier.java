/*
 * Returns a hardware identifier string, or null while the hwidcheck setting is off. It asks the
 * native method first. On a Mac, when that yields nothing, it uses the first network interface
 * hardware address under Java 1.6, and otherwise returns a label built from the Java version.
 */
package ga2.client;

import ga2.setting.GameSetting;

import java.net.NetworkInterface;
import java.util.Enumeration;

import raldelin.app.Console;

/**
 * ハードウェアIDを取得。
 * パラメータ「hwidcheck」がtrueのときのみ実行が可能。
 * ネイティブで取得できない場合、Mac上のJRE1.6ではMACアドレスを返す。
 */
public class HWIdentifier
{
    /**
     * ハードウェアIDを取得
     */
    public static String getHWID()
    {
        if (!GameSetting.getSetting().hwidcheck)
        {
            return null;
        }

        String hwid = null;
        try
        {
            // Any Throwable, including a missing native library, leaves hwid null so the Mac
            // fallback can apply.
            hwid = n_getHWID();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        if (hwid == null && Console.isMac())
        {
            // True only when the version string starts with "1.6.", e.g. "1.6.0_65" passes and
            // "1.7.0" does not.
            if (System.getProperty("java.version").indexOf("1.6.") == 0)
            {
                hwid = getHWAddr();
            }
            
            if (hwid == null)
            {
                // Fallback label of the form MAC[jre followed by the java.version value and a
                // closing bracket.
                hwid = "MAC[jre" + System.getProperty("java.version") + "]";
            }
        }
        return hwid;
    }
     
    static native String n_getHWID();

    /**
     * MACアドレスを取得
     */
    static String getHWAddr()
    {
        String addr = null;

        try
        {
            // Interfaces without a hardware address, whose getHardwareAddress returns null, are
            // skipped.
            Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
            while (nics.hasMoreElements())
            {
                NetworkInterface ni = nics.nextElement();

                byte[] addressByte = ni.getHardwareAddress();
                if (addressByte != null)
                {
                    addr = "MAC[";
                    for (byte b: addressByte)
                    {
                        // Each byte becomes two uppercase hex digits and a dash, so bytes 0x00
                        // 0x1A 0x2B give MAC[00-1A-2B] once the trailing dash is trimmed.
                        addr += String.format("%02X", b) + '-';
                    }
                    // False only for an empty address array, which yields MAC[] and is still
                    // returned.
                    if (addr.charAt(addr.length() - 1) == '-')
                    {
                        addr = addr.substring(0, addr.length() - 1);
                    }
                    addr += "]";
                }

                // The first interface that yields an address wins.
                if (addr != null && !addr.equals(""))
                {
                    return addr;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Null when no interface has a hardware address or an exception stopped the scan.
        return addr;
    }
}
