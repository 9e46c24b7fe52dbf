/*
 * Static helpers for formatting bytes as hex, encoding UTF-8, reading a whole file into a string
 * while handling a UTF-8 byte order mark, reading MAC and IP addresses from the device's network
 * interfaces, and checking connectivity. The methods share no state and can be called in any
 * order. The address lookups return "" instead of throwing when nothing matches or an error
 * occurs.
 */
package com.quararel.sbclient.handlers;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;

public class Utils {
    public static final String NEW_NOTI = "new_notification";

    /**
     * Each byte becomes two uppercase hex digits with no separator, so {0x0A, (byte) 0xFF} gives
     * "0AFF", and an empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();

        for(int i = 0; i < bytes.length; ++i) {
            // Masking turns the signed byte into 0..255, so (byte) 0xFF becomes 255 rather than
            // -1.
            int digit = bytes[i] & 0xFF;
            // Values below 16 give one hex digit, so the zero keeps every byte two characters
            // wide.
            if (digit < 16) {
                sb.append("0");
            }

            sb.append(Integer.toHexString(digit).toUpperCase());
        }

        return sb.toString();
    }

    /**
     * A null string throws inside the try and comes back as null instead of an exception.
     */
    public static byte[] getUTF8Bytes(String str) {
        try {
            return str.getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static String loadFileAsString(String fileName) throws IOException {
        FileInputStream fis = null;
        BufferedInputStream bis = null;

        String result;
        try {
            fis = new FileInputStream(fileName);
            bis = new BufferedInputStream(fis, 1024);
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            byte[] buf = new byte[1024];
            int len = 0;
            int l = 0;
            boolean noBOM = true;

            while((l = bis.read(buf)) != -1) {
                // skip a UTF-8 byte order mark at the start of the file
                if (len == 0 && buf[0] == (byte) 0xEF && buf[1] == (byte) 0xBB && buf[2] == (byte) 0xBF) {
                    noBOM = false;
                    baos.write(buf, 3, l - 3);
                } else {
                    baos.write(buf, 0, l);
                }

                // len counts the bytes read so far, so the mark is only looked for in the first
                // chunk.
                len += l;
            }

            // Without a mark the bytes are decoded with the platform default charset, not UTF-8.
            if (noBOM) {
                return new String(baos.toByteArray());
            }

            result = new String(baos.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Closing the buffered stream also closes the wrapped FileInputStream, and a failed
            // close is swallowed so a read exception still propagates unchanged.
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                }
            }

        }

        return result;
    }

    /**
     * Uses the first interface whose name matches case-insensitively, or simply the first
     * interface when interfaceName is null; no match, a missing hardware address or any exception
     * gives "".
     */
    public static String getMACAddress(String interfaceName) {
        try {
            Iterator<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator();

            while(true) {
                NetworkInterface intf;
                do {
                    if (interfaces.hasNext()) {
                        intf = interfaces.next();
                        // In a do-while, continue jumps to the while condition, so interfaces keep
                        // being taken until one matches the name.
                        continue;
                    }

                    return "";
                } while(interfaceName != null && !intf.getName().equalsIgnoreCase(interfaceName));

                byte[] mac = intf.getHardwareAddress();
                if (mac == null) {
                    return "";
                }

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // Formatter prints a negative byte as unsigned, so {0x00, (byte) 0xFF} becomes
                    // "00:FF:" before the trailing colon is removed.
                    buf.append(String.format("%02X:", aMac));
                }

                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }

                return buf.toString();
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the first non-loopback address of the requested family, walking interfaces and their
     * addresses in enumeration order.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            Iterator<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator();

            while(interfaces.hasNext()) {
                NetworkInterface intf = interfaces.next();

                Iterator<InetAddress> addresses = Collections.list(intf.getInetAddresses()).iterator();

                while(addresses.hasNext()) {
                    InetAddress addr = addresses.next();
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // Only IPv6 text contains ':'.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;
                        if (useIPv4) {
                            if (isIPv4) {
                                return sAddr;
                            }
                        } else if (!isIPv4) {
                            // strip the IPv6 zone suffix
                            int delim = sAddr.indexOf('%');
                            // The zone is dropped and the result uppercased, so
                            // "fe80::1%wlan0" gives "FE80::1".
                            return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                        }
                    }
                }
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }

    /**
     * A null active network counts as unavailable; otherwise its connected state decides.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }
}
