/*
 * Wraps another IObjectCreator and handles only RecordSet values, converting them with RecordSet's
 * static helpers. Everything else, including both externalizable methods, goes to the delegate
 * unchanged.
 */
package com.quanoria.uv.amf.support;

import com.quanoria.uv.amf.ClassObject;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.amf.RecordSet;

import java.io.Externalizable;

/**
 * <p>Additionally to the standard object creator, this one can handle
 * RecordSet objects.</p>
 *
 */
public final class RecordSetObjectCreator implements IObjectCreator {

    private final IObjectCreator delegate;

    public RecordSetObjectCreator(IObjectCreator delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getClassName(Externalizable externalizable) {
        return delegate.getClassName(externalizable);
    }

    @Override
    public Externalizable getExternalizable(String className) {
        return delegate.getExternalizable(className);
    }

    @Override
    public ClassObject toClassObject(Object object) {
        // This check runs before delegating, so a RecordSet never reaches the delegate.
        if (object instanceof RecordSet)
            return RecordSet.toClassObject((RecordSet)object);
        return delegate.toClassObject(object);
    }

    @Override
    public Object toObject(ClassObject classObject) {
        // The class name must be exactly "RecordSet"; a fresh RecordSet is filled from the
        // property map.
        if ("RecordSet".equals(classObject.className))
            return RecordSet.toRecordSet(new RecordSet(), classObject.propertyValues);
        return delegate.toObject(classObject);
    }
}
