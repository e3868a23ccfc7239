/*
 * Static helpers shared by the app. They format byte sizes, log under one tag and convert between
 * bytes, hex strings, ints and BigIntegers. They also parse JSON number arrays, split file names
 * and build Android dialogs that fall back to a toast when the context can't show a window. The
 * login and LAN-mode checks read from the StoreManager singleton, so it must already be created.
 */
package com.brinodex.android.remote.common;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class Util {
    /**
     * Each unit's divisor is the next power of 1024, from KB to PB.
     */
    public static enum ByteUnit {
        KILO(1024.0, "KB"),
        MEGA(1024.0 * 1024.0, "MB"),
        GIGA(1024.0 * 1024.0 * 1024.0, "GB"),
        TERA(1024.0 * 1024.0 * 1024.0 * 1024.0, "TB"),
        PETA(1024.0 * 1024.0 * 1024.0 * 1024.0 * 1024.0, "PB");

        private ByteUnit(double divisor, String label) {
            this.divisor = divisor;
            this.label = label;
        }

        private final double divisor;
        private final String label;

        /**
         * Values under 1024 are shown in whole bytes, and negative values also take this branch;
         * otherwise the first unit whose quotient is below 1024 is used, so 1536 gives "1.50 KB"
         * followed by suffix.
         */
        public static String getVal(long b, String suffix) {
            String ret = "";
            if (b < 1024) {
                return String.format("%d B%s", b, suffix);
            }
            for (ByteUnit u : ByteUnit.values()) {
                // Sizes of 1024 PB or more end up as raw bytes followed by "B".
                double res = b / u.divisor;
                if (res < 1024) {
                    ret = String.format("%.2f %s", res, u.label);
                    break;
                }
            }
            if (ret.length() == 0) {
                ret = b + "B";
            }
            return ret + suffix;
        }
    }

    public static enum DLG_MODE {
        AD_WARN("Warning"),
        AD_INFO("Information"),
        AD_ERR("Error");

        public final String title;
        private DLG_MODE(String title) {
            this.title = title;
        }
    };

    /**
     * Filled by an instance initializer in an anonymous HashMap subclass, linking each dialog mode
     * to a built-in Android icon.
     */
    public static final HashMap<DLG_MODE, Integer> DLG_ICON_MAP = new HashMap<DLG_MODE, Integer>() {
        { put(DLG_MODE.AD_ERR, android.R.drawable.ic_delete);
          put(DLG_MODE.AD_WARN, android.R.drawable.ic_dialog_alert);
          put(DLG_MODE.AD_INFO, android.R.drawable.ic_dialog_info);
        }
    };

    public static class L {
        /**
         * A null message is logged as "-", and every entry uses the tag TAG.
         */
        static int _log(int level, String message) {
            return Log.println(level, TAG,
                               message == null ? "-" : message);
        }

        /**
         * The stack trace of cause is appended on a new line after the message.
         */
        static int _log(int level, String message, Throwable cause) {
            String text = message == null ? "-" : message;
            return Log.println(level, TAG,
                               text + "\n" + Log.getStackTraceString(cause));
        }

        public static int d(String m) {
            return _log(Log.DEBUG, m);
        }

        public static int d(String m, Throwable c) {
            return _log(Log.DEBUG, m, c);
        }

        public static int e(String m) {
            return _log(Log.ERROR, m);
        }

        public static int e(String m, Throwable c) {
            return _log(Log.ERROR, m, c);
        }

        public static int i(String m) {
            return _log(Log.INFO, m);
        }

        public static int i(String m, Throwable c) {
            return _log(Log.INFO, m, c);
        }

        public static int w(String m) {
            return _log(Log.WARN, m);
        }

        public static int w(String m, Throwable c) {
            return _log(Log.WARN, m, c);
        }
    };

    public static interface Callback {
        boolean handle(Object o);
    };

    public static class Result {
        public int status = 0;
        public String msg = "";
        public String body = "";

        public String toString() {
            return "["+status+"] "+msg+" - "+body;
        }
    };

    public static class PairedClient {
	public String host = null;
	public String pairingKey = null;
    };

    /**
     * Copies bytes from the least significant end, so the big-endian two's-complement output of
     * toByteArray is left-padded with zeros or has its high bytes cut off; for example, 255 gives
     * [0x00,0xFF] from toByteArray, which becomes [0,0,0,0xFF] for length 4 and [0xFF] for length
     * 1.
     */
    public static byte[] asUnsignedByteArray(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        byte[] zero_prefixed_bytes = new byte[length];
        Arrays.fill(zero_prefixed_bytes, 0, length, (byte)0);

        int input_index = bytes.length - 1;
        int output_index = length - 1;
        while(input_index >= 0 && output_index >= 0) {
            zero_prefixed_bytes[output_index--] = bytes[input_index--];
        }
        return zero_prefixed_bytes;
    }

    /**
     * Each array element is read as a string and parsed as a decimal BigInteger; malformed JSON
     * returns null, but a non-numeric element throws NumberFormatException from the BigInteger
     * constructor.
     */
    public static BigInteger[] bigintFromJSON(String res) {
        try {
            JSONArray arr = new JSONArray(res);
            BigInteger[] integers = new BigInteger[arr.length()];
            for (int i = 0; i < arr.length(); ++i) {
                integers[i] = new BigInteger(arr.getString(i));
            }
            return integers;
        }
        catch(JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Two uppercase hex digits per byte, high nibble first; for example, 0x3F gives (0x3F & 0xF0)
     * >> 4 = 3 and 0x0F, which is "3F". Null input gives null.
     */
    public static String bytesToHex(byte[] raw) {
        if ( raw != null ) {
            final StringBuffer hex = new StringBuffer( 2 * raw.length );
            for ( final byte b : raw )
                hex.append(HEXES.charAt( (b & 0xF0) >> 4 )).append(HEXES.charAt((b & 0x0F)));
            return hex.toString();
        }
        return null;
    }

    /**
     * Reads pairs of uppercase hex digits from HEXES; for example, "FF" gives 15*16+15 = 255,
     * which stays 255 after (255+256)%256 and is stored as byte -1. An odd length makes
     * charAt(i+1) throw.
     */
    public static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        int val = 0;
        for (int i = 0; i < len; i+=2) {
            val = (HEXES.indexOf(s.charAt(i)) * 16 + HEXES.indexOf(s.charAt(i+1)));
            data[i / 2] = (byte)((val+256) % 256);
        }
        return data;
    }

    /* Returns true if a login key is stored locally or LAN mode is active. */
    public static boolean checkIfLoggedIn(StoreManager store) {
        return store.getString("AESKEY", "").length() > 0 ||
               isLANMode();
    }

    /**
     * Splits on '/' and falls back to '\' only when there is no slash; for example, "C:\dir\a.txt"
     * gives "a.txt". String.split drops trailing empty parts, so "a/b/" gives "b".
     */
    public static String basename(String name) {
        String[] parts = name.split("/");
        if (parts.length == 1) {
            parts = name.split("\\\\");
        }
        return parts[parts.length - 1];
    }

    /**
     * The extension keeps its dot and starts at the last one; for example, "arc.tar.gz" gives
     * {"arc.tar", ".gz"}, a name without a dot gives an empty extension, and ".bashrc" gives {"",
     * ".bashrc"}.
     */
    public static String[] getNameExt(String fn) {
        String baseName = basename(fn);
        int pos = baseName.lastIndexOf('.');
        return pos < 0 ?
                new String[] { baseName, "" } :
                new String[] { baseName.substring(0, pos),
                               baseName.substring(pos, baseName.length()) };
    }

    /**
     * Integer division by 10 drops the last digit; for example, 537 gives "53%".
     */
    public static String getMils(int val) {
        return val / 10 + "%";
    }

    /**
     * Big-endian, with the most significant byte first; the unsigned shift >>> keeps the sign bit
     * out of the masked result, so 0x01020304 gives {1,2,3,4}.
     */
    public static byte[] intToByteArray(int value) {
        byte[] b = new byte[4];
        for (int i = 0; i < b.length; i++) {
            int offset = (b.length - 1 - i) * 8;
            b[i] = (byte) ((value >>> offset) & 0xFF);  
        }  
        return b;
    }

    /**
     * ActivityNotFoundException means no installed app handles that MIME type; UTException comes
     * from FileStoreManager when it can't resolve the file.
     */
    public static void viewFile(Context ctx, String fn) {
        try {
            FileStoreManager fileMgr = FileStoreManager.getInstance();
            L.d(fileMgr.getMimeType(fn) + " - " + fileMgr.getUri(fn));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileMgr.getUri(fn), fileMgr.getMimeType(fn));
            ctx.startActivity(intent);
        }
        catch(ActivityNotFoundException noViewerException) {
            showErrorDialog(ctx, "No viewer found for filetype.", DLG_MODE.AD_WARN);
        }
        catch(UTException otherException) {
            showErrorDialog(ctx, "Failed to start viewer.", DLG_MODE.AD_WARN);
        }
    }

    public static void popUp(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hex for raw[start] up to, but not including, raw[end], in the same format as bytesToHex.
     */
    public static String printByteRange(byte[] raw, int start, int end) {
        if ( raw != null ) {
            final StringBuilder hex = new StringBuilder( 2 * (end - start) );
            for ( int i = start; i < end; ++i )
                hex.append(HEXES.charAt( (raw[i] & 0xF0) >> 4 )).append(HEXES.charAt((raw[i] & 0x0F)));
            return hex.toString();
        }
        return null;
    }

    public static AlertDialog showErrorDialog(Context ctx, String message, DLG_MODE mode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // A null mode gives the title "Error" and no icon.
        builder.setTitle(mode != null ? mode.title : "Error")
               .setCancelable(true)
               .setMessage(message)
               .setNegativeButton("Close", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
               dialog.cancel();
               }
               });
        AlertDialog dlg = builder.create();
        if (mode != null) {
            dlg.setIcon(DLG_ICON_MAP.get(mode));
        }
        try {
            dlg.show();
        }
        catch(WindowManager.BadTokenException e) {
            /* Context is not running, fall back to a toast */
            popUp(ctx, message);
        }
        return dlg;
    }

    public static AlertDialog showListSelectDialog(Context ctx,
                                                   String title,
                                                   String[] items,
                                                   int checkedItem,
                                                   DialogInterface.OnClickListener selectListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title)
               .setCancelable(true);
        // A non-negative checkedItem shows radio choices with that item selected; otherwise a
        // plain list calls selectListener when an item is tapped.
        if (checkedItem >= 0) {
            builder.setSingleChoiceItems(items, checkedItem, selectListener);
        }
        else {
            builder.setItems(items, selectListener);
        }
        AlertDialog dlg = builder.create();
        dlg.setIcon(DLG_ICON_MAP.get(DLG_MODE.AD_INFO));
        try {
            dlg.show();
        }
        catch(WindowManager.BadTokenException e) {
            /* Context is not running, fall back to a toast */
            popUp(ctx, "Cannot show selection dialog");
        }
        return dlg;
    }

    public static AlertDialog showConfirmDialog(Context ctx, String title, String message, DialogInterface.OnClickListener okListener) {
        // Uses the button labels "OK" and "Cancel".
        return showConfirmDialog(ctx, title, message, "OK", "Cancel", okListener);
    }

    public static AlertDialog showConfirmDialog(Context ctx,
                                                String title,
                                                String message,
                                                String positive,
                                                String negative,
                                                DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // Not cancelable, so the user has to press a button; the negative button has no listener
        // and only closes the dialog.
        builder.setTitle(title)
               .setCancelable(false)
               .setMessage(message)
               .setPositiveButton(positive, okListener)
               .setNegativeButton(negative, null);
        AlertDialog dlg = builder.create();
        dlg.setIcon(DLG_ICON_MAP.get(DLG_MODE.AD_INFO));
        try {
            dlg.show();
        }
        catch(WindowManager.BadTokenException e) {
            /* Context is not running, fall back to a toast */
            popUp(ctx, "Cannot show confirmation dialog");
        }
        return dlg;
    }

    public static AlertDialog showEditDialog(Context ctx,
                                             String title,
                                             String message,
                                             DialogInterface.OnClickListener okListener) {
        final EditText input = new EditText(ctx);
        // The fixed id lets code that holds the dialog find the text field through findViewById.
        input.setId(android.R.id.edit);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title)
               .setMessage(message)
               .setView(input)
               .setPositiveButton("Add", okListener)
               .setNegativeButton("Cancel", null);
        AlertDialog dlg = builder.create();
        try {
            dlg.show();
        }
        catch(WindowManager.BadTokenException e) {
            popUp(ctx, "Cannot show edit dialog");
        }
        return dlg;
    }

    public static boolean isLANMode() {
        // Any stored "pairing_key", even an empty string, counts as LAN mode, because only null is
        // excluded.
        return StoreManager.getInstance().getString("pairing_key", null) != null;
    }

    public static boolean wifiEnabled(Context ctx) {
        WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        return wifi.isWifiEnabled();
    }

    public static final String TAG = "utw";
    public static final String HEXES = "0123456789ABCDEF";
    /**
     * The standard SSDP multicast group address and UDP port.
     */
    public static final String SSDP_ADDR = "239.255.255.250";
    public static final int SSDP_PORT = 1900;
    public static final int UDP_READ_TIMEOUT = 5000;
}
