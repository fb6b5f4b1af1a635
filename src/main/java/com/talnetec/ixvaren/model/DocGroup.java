/*
 * Pairs a group name with a list of Document objects. The list is kept as passed rather than
 * copied, so changes the caller later makes to it show through getDocs.
 */
package com.talnetec.ixvaren.model;

import java.util.List;

public class DocGroup extends BaseModel
{
    private String mGroupName;
    private List<Document> mDocs;

    public DocGroup()
    {
    }

    public DocGroup(String groupName, List<Document> docs)
    {
        super();
        this.mGroupName = groupName;
        this.mDocs = docs;
    }

    public String getGroupName()
    {
        return mGroupName;
    }

    public void setGroupName(String groupName)
    {
        this.mGroupName = groupName;
    }

    public List<Document> getDocs()
    {
        return mDocs;
    }

    public void setDocs(List<Document> docs)
    {
        this.mDocs = docs;
    }
}
