/*
 * Built with AMF3 on, so all eight reference tables keep their entries.
 */
package com.quanoria.uv.amf.support;

/**
 * <p>Reference tables for one self-contained piece of AMF data, such as an FLV script tag.</p>
 */
public final class AmfContext extends DefaultObjectReferenceTable {

    public AmfContext() {
        super(true);
    }
}
