/*
 * Mutable pair of a type name and an untyped value, filled through its setters. The same field can
 * hold a typed object or a String, so readers must check the value's class before casting.
 */
package com.talnetec.ixvaren.ui.teaching.model.typedata;

/**
 * One entry of a message's type data: its type name and its value, a typed object for the types
 * the app knows (see TCourseMessageTypeDataDeserializer) or else the raw JSON text.
 */
public class TCourseMessageTypeData {
    private String type;
    private Object value;

    public TCourseMessageTypeData() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
