/*
 * Card data with a string type and a value whose class is the empty Serializable base
 * RegularTypeDataValue, which concrete card bodies such as RepairAppCard extend.
 */
package com.talnetec.ixvaren.model;

import java.io.Serializable;

/**
 * 常态卡片类型数据
 */
public class RegularTypeData extends TypeData {

    private static final long serialVersionUID = 1L;

    /**
     * 卡片类型
     */
    private String type;

    /**
     * 具体卡片内部数据
     */
    private RegularTypeDataValue value;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public RegularTypeDataValue getValue() {
        return value;
    }

    public void setValue(RegularTypeDataValue value) {
        this.value = value;
    }


    /**
     * Declares no fields of its own; subclasses carry the actual card content.
     */
    public static class RegularTypeDataValue implements Serializable {

        private static final long serialVersionUID = 1L;
    }
}
