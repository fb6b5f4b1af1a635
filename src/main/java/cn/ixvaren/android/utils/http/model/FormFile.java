/*
 * Describes one file part of a multipart upload: either a File on disk or an in-memory byte array,
 * plus the file name, the form field name and a content type. The constructors that take no
 * content type default it to octet-stream with a UTF-8 charset. The File-based constructors take
 * the name from File.getName(), while the byte-array ones need it passed in. Each argument-taking
 * constructor sets only one of file and fileData and leaves the other null, so a consumer has to
 * check which source is present.
 */
package cn.ixvaren.android.utils.http.model;

import java.io.File;

public class FormFile {
    /**
     * 附加文件上传的formnames列表
     */
    public static final String FROMNAMES_VOICE = "voice";
    /**
     * Predefined form field names to pass as formnames.
     */
    public static final String FORMNAMES_PIC = "pic";
    public static final String FORMNAMES_AUDIO = "audio";
    public static final String FORMNAMES_VIDEO = "video";

    /**
     * 上传文件类型
     */
    public static final String CONTENT_TYPE_OCTET_STREAM_UTF_8 = "application/octet-stream; charset=UTF-8";


    public static final String CHARSET = "UTF-8";  //文件上传时的编码

    private byte[] fileData; // 需要上传的文件的byte流数据
    private String fileName; // 需要上传的文件名称（带后缀）
    private String formnames; // 表单中的相应名字
    private String contentType; // 上传文件的类型
    /**
     * Disk source; null when the part was built from a byte array.
     */
    private File file;


    /**
     * Leaves every field null, so the setters must supply a source, name, field name and content
     * type before the part is used.
     */
    public FormFile() {
    }

    public FormFile(File file, String formnames) {
        this.file = file;
        this.formnames = formnames;
        this.contentType = CONTENT_TYPE_OCTET_STREAM_UTF_8;
        // file.getName() throws NullPointerException when file is null.
        this.fileName = file.getName();
    }


    public FormFile(File file, String formnames, String contentType) {
        this.file = file;
        this.formnames = formnames;
        this.contentType = contentType;
        this.fileName = file.getName();
    }

    /**
     * fileName is taken as given and is not checked against the data.
     */
    public FormFile(byte[] fileData, String fileName,  String formnames) {
        this.fileData = fileData;
        this.formnames = formnames;
        this.fileName = fileName;
        this.contentType = CONTENT_TYPE_OCTET_STREAM_UTF_8;
    }

    public FormFile(byte[] fileData, String fileName, String formnames, String contentType) {
        this.fileData = fileData;
        this.formnames = formnames;
        this.contentType = contentType;
        this.fileName = fileName;
    }

    public byte[] getFileData() {
        return fileData;
    }

    public void setFileData(byte[] fileData) {
        this.fileData = fileData;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFormnames() {

        return formnames;
    }

    public void setFormnames(String formnames) {
        this.formnames = formnames;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
