/*
 * Read-only model with getters only; name, key and the course list all come from parsing.
 */
package com.talnetec.ixvaren.ui.teaching.model;

import java.util.List;

/**
 * Column of recommended courses; key names the sort key its "more" list is searched by.
 */
public class TColumn1 extends BaseTModel {
    private static final long serialVersionUID = 1L;

    private String key;
    private String name;
    private List<TCourse1> course;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public List<TCourse1> getCourse() {
        return course;
    }
}
