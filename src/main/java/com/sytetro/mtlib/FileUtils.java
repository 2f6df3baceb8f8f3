/*
 * File helpers that take logical path strings and let ResourceRouter decide whether each names a
 * bundled asset or a storage location, and map it to a File or an asset path. Assets are read
 * through the AssetManager or AssetLoader and are never written; storage paths go through
 * java.io.File. Each helper reports its outcome as a boolean or a null result, logs through DLog,
 * and swallows I/O errors instead of throwing them.
 */
package com.sytetro.mtlib;

import android.content.res.AssetManager;

import com.sytetro.mtlib.debug.DLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * File helpers.
 */
public class FileUtils {

    /*
     * Reads the whole InputStream into a byte array.
     * Returns null on error.
     */
    public static byte[] eat(InputStream in) {
        // Reads in 10 KB chunks until read returns -1; an empty stream yields an empty array,
        // while a null stream or an IOException yields null. The input stream is left open for the
        // caller to close.
        ByteArrayOutputStream out = null;
        byte[] r = null;

        if (in != null) {
            try {
                out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024 * 10];
                while (true) {
                    int len = in.read(buf);
                    if (len == -1) {
                        break;
                    }
                    out.write(buf, 0, len);
                }
                r = out.toByteArray();
            } catch (IOException e) {
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return r;
    }

    /* directory
     */
    public static boolean mkdir(String path) {
        File file = ResourceRouter.getFile(path);
        // Creates only the last path element, so it fails if the parent is missing or the
        // directory already exists.
        boolean r = file.mkdir();
        DLog.d("mkdir %s [%s]", (r ? "OK" : "NG"), file.getAbsolutePath());
        return r;
    }

    /* asset */
    private static boolean existsAssetFile(String path) {
        boolean r = false;
        if (!ResourceRouter.isAsset(path)) {
            DLog.w("[invalid asset path:%s]", path);
        } else {
            InputStream in = null;
            try {
                AssetManager assetMgr = MainActivity.getAppContext().getResources().getAssets();
                in = assetMgr.open(ResourceRouter.getPath(path));
                // Opening the asset is the existence test; the stream is closed right away in
                // finally.
                r = true;
                DLog.d("[exists asset:%s]", path);
            } catch (IOException e) {//ERROR
                DLog.e("[not exists asset:%s]", path);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
            if (!r) {
                DLog.e("[existsAssetFile return false]");
            }
        }
        return r;
    }

    /*
     */
    public static boolean exists(String path) {
        // The three storage branches all do the same File check; only asset paths are handled
        // differently.
        if (ResourceRouter.isAsset(path)) {// asset
            return existsAssetFile(path);
        } else if (ResourceRouter.isExternalStorage(path)) {// external storage
            return ResourceRouter.getFile(path).exists();
        } else if (ResourceRouter.isInternalStorage(path)) {// internal storage
            return ResourceRouter.getFile(path).exists();
        } else {
            return ResourceRouter.getFile(path).exists();
        }
    }

    /*
     * unit file
     */
    public static boolean removeFile(String path) {
        File file = ResourceRouter.getFile(path);
        // A missing file short-circuits to false without calling delete.
        boolean r = file.exists() && file.delete();
        DLog.d("delete file %s [%s]", (r ? "OK" : "NG"), file.getAbsolutePath());
        return r;
    }

    public static boolean removeDirectory(String path) {
        File file = ResourceRouter.getFile(path);
        return removeDirectory(file);
    }

    /**
     * Depth first: children are deleted before their directory and their results are ignored. The
     * returned value only says whether this file or directory itself was deleted, so a directory
     * whose child could not be removed stays and gives false.
     */
    public static boolean removeDirectory(File file) {
        boolean result = false;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File aFile : files) {
                    removeDirectory(aFile);
                }
            }
            result = file.delete();
        } else {
            result = file.delete();
        }
        return result;
    }

    /*
     * rename
     */
    public static boolean renameFile(String from, String to) {
        File fm = ResourceRouter.getFile(from);
        File tp = ResourceRouter.getFile(to);
        // File.renameTo can fail, for example across file systems, and its result is returned as
        // is.
        boolean r = fm.renameTo(tp);
        DLog.d("rename file %s [%s]", (r ? "OK" : "NG"),
                fm.getAbsolutePath(), tp.getAbsolutePath());
        return r;
    }

    /*
     * Copies a file (asset or storage) to external storage.
     */
    public static boolean copyFile(String from, String to) {
        boolean r = false;
        InputStream is = null;

        // The source may be an asset or a storage file.
        if (ResourceRouter.isAsset(from)) {
            is = AssetLoader.openInputStream(ResourceRouter.getPath(from));

        } else {
            File fileFrom = ResourceRouter.getFile(from);
            try {
                is = new BufferedInputStream(new FileInputStream(fileFrom));
            } catch (Exception e) {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e2) {
                }
                is = null;
                return r;
            }
        }

        if (is != null) {
            // The destination must be a non-asset external storage path; any other destination
            // closes the input and returns false without writing.
            if (!ResourceRouter.isAsset(to) //
                    && ResourceRouter.isExternalStorage(to)) {
                OutputStream os = null;
                File fileTo = ResourceRouter.getFile(to);
                try {
                    os = new BufferedOutputStream(new FileOutputStream(fileTo));
                    byte[] buffer = new byte[1024];
                    int size;

                    // Copies 1 KB at a time until read returns -1 or 0.
                    while ((size = is.read(buffer)) > 0)
                        os.write(buffer, 0, size);

                    os.flush();
                    os.close();
                    is.close();
                    // True only after the full copy, the flush and both closes succeed; a failure
                    // part way leaves whatever was already written in the destination file.
                    r = true;
                } catch (Exception e) { //ERROR
                    try {
                        if (os != null) {
                            os.close();
                        }
                    } catch (Exception e2) {
                    }

                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (Exception e2) {
                    }
                }
            } else {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        return r;
    }
}
