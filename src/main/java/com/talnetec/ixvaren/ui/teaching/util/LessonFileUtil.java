/*
 * Opens a lesson's attached document from a local cache, downloading it first when needed. The
 * cache name comes from a hash of the lesson id plus its title and extension, inside the app's
 * teaching cache folder. A present, non-empty file goes straight to another app; otherwise the
 * user confirms a download and the file opens once it arrives.
 */
package com.talnetec.ixvaren.ui.teaching.util;

import android.content.Context;

import cn.ixvaren.android.utils.FileUtil;
import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.StorageUtil;
import cn.ixvaren.android.utils.http.HttpUtil;
import cn.ixvaren.android.utils.http.model.DownloadRequestForm;
import cn.ixvaren.java.utils.MD5Util;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.model.CommonDownloadCallback;
import com.talnetec.ixvaren.ui.teaching.model.TLesson1;

import java.io.File;
import java.io.IOException;

public class LessonFileUtil {

    public static void openLessonFile(
            final Context context,
            final String fileUrl,
            final TLesson1 lesson1) {

        if (fileUrl == null) {
            App.Logger.t(context, R.string.open_document_error);
            return;
        }

        // Hashing the id keeps lessons that share a title apart, but the title and extension are
        // used unchanged and may contain path characters.
        String fileName = MD5Util.MD5(lesson1.getId()) + "_" + lesson1.getTitle() + "." + lesson1.getExtension();
        final File dir = new File(StorageUtil.getChildDirOfAppRootCache("teaching"), "");
        final File file = new File(dir, fileName);
        // Canonical paths resolve any ".." segments, so a name that would land outside the cache
        // folder is refused with the same message as a missing URL.
        if (!isInsideDir(dir, file)) {
            App.Logger.t(context, R.string.open_document_error);
            return;
        }

        // A zero-length or non-regular file counts as absent, so an empty leftover file is
        // downloaded again rather than opened.
        if (!file.exists()
                || !file.isFile()
                || file.length() == 0) {

            new PromptOkCancel(context) {
                @Override
                protected void onOk() {
                    // Only exceptions thrown while starting the asynchronous download are caught
                    // here.
                    try {
                        HttpUtil.downloadAsync(
                                new DownloadRequestForm(fileUrl, file),
                                new CommonDownloadCallback(context, true) {

                                    @Override
                                    protected void handleOnDownloadSuccess(String originUrl,
                                                                           File remoteResourceFile) {
                                        super.handleOnDownloadSuccess(fileUrl, remoteResourceFile);
                                        // Opens the same target file the download form was given.
                                        FileUtil.openFileByOtherApps(this.context, file);
                                    }

                                });
                    } catch (Exception e) {
                        App.Logger.t(context, R.string.file_download_failure);
                    }
                }
            }.show(R.string.download, lesson1.getTitle() + "." + lesson1.getExtension());
        } else {
            FileUtil.openFileByOtherApps(context, file);
        }
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            // The trailing separator stops a sibling folder with the same prefix, such as
            // teaching2 beside teaching, from passing; an IOException counts as outside.
            return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
