/*
 * Mutable record for one download, holding the source URL and target file given at construction,
 * plus a failure exception and two byte counters that change only through their setters. The same
 * instance is handed to every IDownloadCallback hook, so those hooks can read whatever state has
 * been stored on it.
 */
package cn.ixvaren.android.utils.http.model;

import java.io.File;

public class DownloadRequestForm {
    private String downloadUrl;
    private File destFile;
    /**
     * Null until setDownloadFailureException is called.
     */
    private Exception downloadFailureException;
    /**
     * Both counters start at 0, so totalSize stays 0 until it is set; guard against it before
     * dividing currentDownloadSize by it.
     */
    private long currentDownloadSize;
    private long totalSize;


    public DownloadRequestForm(String downloadUrl, File destFile) {
        this.downloadUrl = downloadUrl;
        this.destFile = destFile;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public File getDestFile() {
        return destFile;
    }

    public void setDestFile(File destFile) {
        this.destFile = destFile;
    }

    public Exception getDownloadFailureException() {
        return downloadFailureException;
    }

    public void setDownloadFailureException(Exception downloadFailureException) {
        this.downloadFailureException = downloadFailureException;
    }

    public long getCurrentDownloadSize() {
        return currentDownloadSize;
    }

    public void setCurrentDownloadSize(long currentDownloadSize) {
        this.currentDownloadSize = currentDownloadSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }
}
