/*
 * Classifies files by lowercase extension against three fixed lists, formats byte counts, opens a
 * file in another app, deletes directory trees, and reads or writes whole text files as UTF-8.
 * getExtension feeds every type check. A null name, or a name without a dot, matches none of the
 * lists and gets the generic icon.
 */
package cn.ixvaren.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * File helpers: type checks by extension, sizes, reading and writing text files.
 */
public class FileUtil {

    /**
     * The entries are lowercase because getExtension lowercases the extension before the lookup,
     * so PHOTO.JPG matches jpg.
     */
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> PLAY_EXTENSIONS = Arrays.asList("mp4", "3gp", "flv", "mov", "avi", "mkv", "wmv", "rmvb", "mp3", "wav", "amr", "aac", "m4a");
    private static final List<String> ONLINE_EXTENSIONS = Arrays.asList("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt");

    /**
     * An icon for the file's type: image, media, document or other.
     */
    public static int getFileTypeIcon(String name) {
        if (isSupportImage(name)) {
            return android.R.drawable.ic_menu_gallery;
        } else if (isSupportPlay(name)) {
            return android.R.drawable.ic_media_play;
        } else if (isSupportOpenOnline(name)) {
            return android.R.drawable.ic_menu_agenda;
        }
        return android.R.drawable.ic_menu_help;
    }

    /**
     * A byte count as B, KB, MB or GB with two decimals above bytes.
     */
    public static String getFileSizeString(long size) {
        // Each bound is exclusive: 1023 gives 1023B, 1536 gives 1.50KB, and 1048576 gives 1.00MB;
        // Locale.US keeps the decimal point a dot.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return String.format(Locale.US, "%.2fKB", size / 1024d);
        } else if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", size / 1024d / 1024d);
        }
        return String.format(Locale.US, "%.2fGB", size / 1024d / 1024d / 1024d);
    }

    public static boolean isFileExists(File file) {
        // Returns false for directories as well as for null and for missing files.
        return file != null && file.exists() && file.isFile();
    }

    public static boolean isSupportImage(String name) {
        return IMAGE_EXTENSIONS.contains(getExtension(name));
    }

    public static boolean isSupportPlay(String name) {
        return PLAY_EXTENSIONS.contains(getExtension(name));
    }

    public static boolean isSupportOpenOnline(String name) {
        return ONLINE_EXTENSIONS.contains(getExtension(name));
    }

    /**
     * Opens the file with an app that handles its MIME type; false when none does.
     */
    public static boolean openFileByOtherApps(Context context, File file) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(file.getName()));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), mime == null ? "*/*" : mime);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // startActivity throws when no app handles the intent, and that case becomes false.
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Deletes everything inside dir, and dir itself when deleteSelf is true.
     */
    public static void deleteDir(File dir, boolean deleteSelf) {
        if (dir == null || !dir.exists()) {
            return;
        }
        // listFiles returns null for a plain file or on an I/O error; in that case only the
        // deleteSelf step runs.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // Subdirectories are emptied and removed first because a non-empty directory
                    // cannot be deleted; delete results are not checked, so failures pass
                    // silently.
                    deleteDir(child, true);
                } else {
                    child.delete();
                }
            }
        }
        if (deleteSelf) {
            dir.delete();
        }
    }

    /**
     * The whole file as UTF-8 text.
     */
    public static String readFileContentAsString(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The whole file is held in memory twice, as bytes and as the string, before it is
            // returned.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Writes the text as UTF-8, replacing the file and creating its directory when needed.
     */
    public static void saveToFile(String path, String content) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        // getParentFile returns null for a bare file name, so no directory is created in that
        // case.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        // Takes the text after the last dot: a.tar.GZ gives gz, while name. and README both give
        // an empty string.
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }
}
