package com.bralavia.nianlun.utils;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Unzips (password-protected) zip files with zip4j.
 */
public class CompressUtil {

    /**
     * Reports the percent done, 0 to 100, on the thread that called unzip.
     */
    public interface OnProgress {
        void onProgress(int progress);
    }

    /**
     * Extracts the zip into destFolder (made if missing) and returns the files extracted. Blocks
     * until the extraction ends, reporting progress as it goes and 100 at the end. The password
     * is used only for encrypted entries.
     */
    public static File[] unzip(String zip, String destFolder, String password, OnProgress listener) throws Exception {
        File dest = new File(destFolder);
        // The folder is made if it is missing; an existing folder is kept.
        dest.mkdirs();
        // A null password passes no password to zip4j.
        ZipFile zipFile = new ZipFile(zip, password == null ? null : password.toCharArray());
        try {
            if (!zipFile.isValidZipFile()) {
                throw new ZipException("not a valid zip file: " + zip);
            }
            ProgressMonitor monitor = zipFile.getProgressMonitor();
            // zip4j runs the extraction on its own thread, so extractAll returns at once and this
            // thread can poll progress.
            zipFile.setRunInThread(true);
            zipFile.extractAll(dest.getPath());
            int reported = -1;
            // Progress is polled every 50 ms, and each new percent is reported once, on the
            // caller's thread.
            while (monitor.getState() == ProgressMonitor.State.BUSY) {
                int percent = monitor.getPercentDone();
                if (percent != reported && listener != null) {
                    reported = percent;
                    listener.onProgress(percent);
                }
                Thread.sleep(50);
            }
            // A failure on zip4j's thread surfaces here, after polling ends. A failure with no
            // exception attached is reported as a ZipException.
            if (monitor.getResult() == ProgressMonitor.Result.ERROR) {
                Exception e = monitor.getException();
                throw e != null ? e : new ZipException("unzip failed: " + zip);
            }
            if (listener != null) {
                // 100 is always reported at the end, even if the extraction finished before the
                // first poll.
                listener.onProgress(100);
            }
            List<File> files = new ArrayList<>();
            // Paths are built from the entry names under dest, and directory entries are left out.
            for (FileHeader header : zipFile.getFileHeaders()) {
                if (!header.isDirectory()) {
                    files.add(new File(dest, header.getFileName()));
                }
            }
            return files.toArray(new File[0]);
        } finally {
            // zip4j's executor is shut down so its thread does not outlive the call. close
            // releases the zip file.
            ExecutorService executor = zipFile.getExecutorService();
            if (executor != null) {
                executor.shutdown();
            }
            zipFile.close();
        }
    }
}
