package com.lanvenix.ilightr.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class URIUtil
{
    public static final String TAG = "URIUtil";

    public static Object openUri(Context context, String uri)
    {
        // Only the scheme test ignores case; the type must match the R inner class name exactly,
        // e.g. res:raw/x reads field x of R$raw.
        if (uri.toLowerCase().startsWith("res:"))
        {
            // res:<type>/<name>, resolved through the generated R class
            int slash = uri.indexOf("/");
            // With no slash, indexOf returns -1 and substring throws
            // StringIndexOutOfBoundsException, which none of the catch clauses below handle.
            String type = uri.substring(4, slash);
            String resource = uri.substring(slash + 1);
            try {
                Class<?> clazz = Class.forName("com.lanvenix.ilightr.R$" + type);
                Field field = clazz.getField(resource);
                // getInt(null) reads the field without an instance because R fields are static.
                int id = field.getInt(null);
                // Types other than drawable, raw and xml fall through and return null without
                // logging.
                if ((type.equals("drawable")) || (type.equals("raw"))) {
                    return context.getResources().openRawResource(id);
                }
                if (type.equals("xml")) {
                    return context.getResources().getXml(id);
                }
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "error", e);
            } catch (NoSuchFieldException e) {
                Log.e(TAG, "error", e);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "error", e);
            } 
        }
        else if (uri.toLowerCase().startsWith("file://")) {
            try {
                // '!' separates an archive path from the entry inside it
                int bang = uri.indexOf('!', 7);
                if (bang <= 0) {
                    return new FileInputStream(uri.substring(7));
                }
                String archive = uri.substring(7, bang);
                String inPath = uri.substring(bang + 1);

                ZipInputStream zfis = new ZipInputStream(new FileInputStream(archive));
                try
                {
                    while (true) {
                        ZipEntry zipEntry = zfis.getNextEntry();
                        if (zipEntry == null)
                        {
                            // Running out of entries without a match ends the loop, and the method
                            // returns null after the finally closes the archive.
                            break;
                        }
                        String name = zipEntry.getName();

                        // Entry names are compared exactly, including case and any leading slash.
                        if (name.equals(inPath)) {
                            // The whole entry is copied into memory, so the zip stream can be
                            // closed before returning.
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            copyStream(zfis, baos);
                            return new ByteArrayInputStream(baos.toByteArray());
                        }
                    }
                } finally {
                // The finally closes the zip stream on every path, including the early return of a
                // matched entry.
                zfis.close();
            }
            }
            catch (IOException e)
            {
                Log.e(TAG, "error", e);
            }
        } else {
            Log.e(TAG, "unknown uri: " + uri);
        }
        return null;
    }

    /**
     * Copies until read returns -1 at end of stream, and neither stream is closed here, which lets
     * openUri close the zip stream itself.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException
    {
        byte[] buf = new byte[8192];
        while (true) {
            int bytesRead = in.read(buf);
            if (bytesRead <= -1) {
                return;
            }
            out.write(buf, 0, bytesRead);
        }
    }
}
