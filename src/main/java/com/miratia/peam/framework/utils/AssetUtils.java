/*
 * Reads a text asset into a single string and formats epoch milliseconds with a date pattern; the
 * two helpers are independent.
 */
package com.miratia.peam.framework.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AssetUtils {

    /**
     * Each line is trimmed, and the lines are rejoined with single newlines and no trailing one:
     * an asset holding "  a \nb\n" yields "a\nb", and an empty asset yields "". On an IOException
     * while opening or reading, the reader is closed and null is returned.
     */
    public static String readAssetText(Context context, String fileName) {
        StringBuilder sb = new StringBuilder();
        BufferedReader in = null;
        try {
            InputStream inputStream = context.getApplicationContext().getAssets().open(fileName);
            in = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            boolean firstLine = true;
            while ((line = in.readLine()) != null) {
                if (firstLine) {
                    firstLine = false;
                } else {
                    sb.append('\n');
                }
                sb.append(line.trim());
            }
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static String formatDate(long date, String formatStr) {
        // A new formatter is built on each call, using the default locale and time zone.
        return new SimpleDateFormat(formatStr).format(new Date(date));
    }
}
