/*
 * Describes one file entry, with its id, original name, extension, size and owner id mapped from
 * JSON keys by Gson. genCacheName derives a cache file name from the id and the name.
 */
package com.talnetec.ixvaren.model;

import com.google.gson.annotations.SerializedName;

public class Document extends BaseModel
{
    @SerializedName("fileid")
    private String mId;

    @SerializedName("orgname")
    private String mDocName;

    @SerializedName("extname")
    private String mExt;

    @SerializedName("filesize")
    private long mSize;

    @SerializedName("userid")
    private int mUserId;

    public String getId()
    {
        return mId;
    }

    public void setId(String id)
    {
        this.mId = id;
    }

    public String getExt()
    {
        return mExt;
    }

    public void setExt(String ext)
    {
        this.mExt = ext;
    }

    public long getSize()
    {
        return mSize;
    }

    public void setSize(long size)
    {
        this.mSize = size;
    }

    public int getUserId()
    {
        return mUserId;
    }

    public void setUserId(int userId)
    {
        this.mUserId = userId;
    }

    public String getDocName()
    {
        return mDocName;
    }

    public void setDocName(String docName)
    {
        this.mDocName = docName;
    }

    public String genCacheName()
    {
        // Example: id "42" and name "notes.pdf" give "42_notes.pdf". A null part appears as the
        // text null, because string concatenation writes null that way.
        return mId + "_" + mDocName;
    }
}
