/*
 * Writes each output call to its own file in a directory, named prefix.N with N counting from 0,
 * by pointing mFile at the next name and then opening, writing and closing through the parent
 * class.
 */
package cn.ixvaren.livestream.encode.impl;

import android.os.Environment;

import java.io.File;

/**
 * 帧片段输出<br>
 */
public class FramePieceOutput extends FrameCustomOutput{

    private String mFilePrefix;
    private File mDir;
    private int mPieceIndex;

    /**
     * Hides the parent's factory: the name becomes the file prefix inside external storage.
     */
    public static FrameCustomOutput createByFileName(String fileName){
        return createInExternalDir(fileName);
    }

    public static FramePieceOutput create(File dir,String filePrefix){
        return new FramePieceOutput(dir,filePrefix);
    }

    public static FramePieceOutput create(String dir,String filePrefix){
        return new FramePieceOutput(new File(dir),filePrefix);
    }

    public static FramePieceOutput createInExternalDir(String filePrefix){
        return new FramePieceOutput(Environment.getExternalStorageDirectory(),filePrefix);
    }

    protected FramePieceOutput(File dir, String filePrefix) {
        // No file yet; output sets mFile before each open.
        super(null);
        mDir = dir;
        mFilePrefix = filePrefix;
    }

    @Override
    public void output(byte[] frame,int offset,int len) {
        // With prefix "aac", successive calls write aac.0, aac.1 and so on.
        mFile = new File(mDir,mFilePrefix+"."+mPieceIndex);
        open();
        try {
            super.output(frame,offset,len);
        } finally {
            close();
        }
        // The index advances only after a successful write, so a failed write's name is reused by
        // the next call.
        mPieceIndex++;
    }
}
