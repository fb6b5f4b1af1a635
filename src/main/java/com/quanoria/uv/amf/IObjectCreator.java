/*
 * Converts between Java objects and ClassObject, and between ActionScript class names and
 * Externalizable instances.
 */
package com.quanoria.uv.amf;

import java.io.Externalizable;

/**
 * Turns Java objects into their ActionScript class representation and back.
 */
public interface IObjectCreator {

    Object toObject(ClassObject classObject);

    ClassObject toClassObject(Object object);

    Externalizable getExternalizable(String className);

    String getClassName(Externalizable externalizable);
}
