/*
 * Writes frame bytes to one file through a FileOutputStream opened by open and closed by close.
 * Static factories build it from a File, a path, or a name under external storage. output writes
 * only while the stream is open and turns write failures into RuntimeException; mFile is protected
 * so subclasses can retarget the file before each open.
 */
package cn.ixvaren.livestream.encode.impl;

import android.os.Environment;

import cn.ixvaren.livestream.encode.IFrameCustomOutput;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 自订义帧输出，写入文件<br>
 */
public class FrameCustomOutput implements IFrameCustomOutput{

    protected String tag = getClass().getSimpleName();

    protected File mFile;

    private OutputStream mOutputStream;

    public static FrameCustomOutput create(File file){
        return new FrameCustomOutput(file);
    }

    public static FrameCustomOutput create(String filePath){
        return new FrameCustomOutput(new File(filePath));
    }

    public static FrameCustomOutput createByFileName(String fileName){
        // The name is resolved against Environment.getExternalStorageDirectory().
        return new FrameCustomOutput(new File(Environment.getExternalStorageDirectory(),fileName));
    }

    protected FrameCustomOutput(File file) {
        mFile = file;
    }

    /**
     * 输出帧文件，写入文件<br>
     * @param frame 帧数据
     */
    @Override
    public void output(byte[] frame,int offset,int len) {
        // Before open or after close, output does nothing.
        if (mOutputStream!=null) {
            try {
                mOutputStream.write(frame,offset,len);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * 打开输出文件流
     */
    @Override
    public void open() {
        try {
            // FileOutputStream truncates an existing file; a path that cannot be opened raises a
            // RuntimeException.
            mOutputStream = new FileOutputStream(mFile);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * 关闭文件输出流
     */
    @Override
    public void close() {
        // Close errors are ignored and the stream is cleared, so calling close again does nothing.
        if (mOutputStream!=null){
            try {
                mOutputStream.close();
            } catch (IOException e) {
            }
            mOutputStream = null;
        }
    }
}
