/*
 * Packs a list of files into a zip archive and unpacks an archive into a directory for the Unity
 * side. zip runs on the caller's thread and stores each file flat, under the part of its path
 * after the last slash. unzip returns at once and does the work on a new thread. When extraction
 * ends, including when an Exception was caught and logged, it sends OnFinishUnzip to the Download
 * object.
 */
package jp.ne.cybenex.zip;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class zipper {
	/**
	 * Chunk size for the copy buffer and for every buffered stream in both directions.
	 */
	static int BUFFER_SIZE = 512;
	static String TAG = "unity";

	/**
	 * Each path in source becomes one entry, so two paths with the same last segment give the same
	 * entry name, and ZipOutputStream rejects the second with a ZipException.
	 */
	public static void zip(String outFile, String[] source) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
				new FileOutputStream(outFile)));
		try {
			byte data[] = new byte[BUFFER_SIZE];

			for (int i = 0; i < source.length; i++) {
				FileInputStream fi = new FileInputStream(source[i]);
				BufferedInputStream origin = new BufferedInputStream(fi,
						BUFFER_SIZE);
				try {
					// For "a/b/c.png" lastIndexOf gives 3, so the entry is "c.png"; a path with no
					// slash gives -1 + 1 = 0 and keeps the whole name.
					ZipEntry entry = new ZipEntry(source[i]
							.substring(source[i].lastIndexOf("/") + 1));
					out.putNextEntry(entry);
					int count;
					// read returns -1 at end of file; only count bytes are written because the
					// last chunk is usually short.
					while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
						out.write(data, 0, count);
					}
				} finally {
					origin.close();
				}
			}
		} finally {
			out.close();
		}
	}

    /**
     * Nothing is thrown to the caller from the extraction itself, since errors happen on the
     * worker thread and are logged there; the caller learns of completion only through the Unity
     * message.
     */
    public static void unzip(final String zipFile, final String location) throws IOException {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte data[] = new byte[BUFFER_SIZE];

                try {
                    String locationDir = location;
                    // The trailing slash lets entry names be joined by plain concatenation below.
                    if (!locationDir.endsWith("/")) {
                        locationDir += "/";
                    }
                    File locationFile = new File(locationDir);
                    if (!locationFile.isDirectory()) {
                        locationFile.mkdirs();
                    }
                    ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), BUFFER_SIZE));

                    try {
                        // Entries must stay inside the target directory
                        String basePath = locationFile.getCanonicalPath() + File.separator;
                        ZipEntry ze = null;
                        while ((ze = zin.getNextEntry()) != null) {
                            String path = locationDir + ze.getName();
                            File unzipFile = new File(path);

                            // Canonical form resolves ".." segments, so an entry such as "../x"
                            // falls outside basePath and is skipped without notice; the appended
                            // separator keeps a sibling such as "/data/out2" from passing for
                            // "/data/out".
                            if (!unzipFile.getCanonicalPath().startsWith(basePath)) {
                                continue;
                            }

                            if (ze.isDirectory()) {
                                if (!unzipFile.isDirectory()) {
                                    unzipFile.mkdirs();
                                }
                            } else {
                                // Parents are made here because an archive may list a file before,
                                // or without, its directory entry.
                                File unzipFileParent = unzipFile.getParentFile();
                                if(unzipFileParent != null && !unzipFileParent.isDirectory()){
                                    unzipFileParent.mkdirs();
                                }

                                // Passing false overwrites any existing file of the same name.
                                FileOutputStream fout = new FileOutputStream(unzipFile, false);
                                BufferedOutputStream bufferOut =new BufferedOutputStream(fout, BUFFER_SIZE);

                                try {
                                    int count;
                                    // Here -1 marks the end of the current entry, not of the whole
                                    // archive.
                                    while ((count = zin.read(data, 0, BUFFER_SIZE)) != -1) {
                                        bufferOut.write(data, 0, count);
                                    }
                                    zin.closeEntry();
                                } finally {
                                    bufferOut.flush();
                                    bufferOut.close();
                                }
                            }
                        }
                    } finally {
                        zin.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Unzip exception", e);
                }
                // Reached after success and after a caught exception alike; the empty string
                // carries no status.
                UnityPlayer.UnitySendMessage("Download", "OnFinishUnzip", "");
            }
        });
        thread.start();
    }
}
