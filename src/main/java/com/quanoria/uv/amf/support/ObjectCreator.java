/*
 * Converts between Java objects and ClassObject, the class-name-plus-property-map form that the
 * AMF writers serialize. ArrayCollection and ObjectProxy are matched to fixed Flex class names,
 * and toObject maps those names back, so both types make the round trip. Every other type is
 * converted through its public instance fields by reflection. Externalizable types are created by
 * class name through this class's loader.
 */
package com.quanoria.uv.amf.support;

import com.quanoria.uv.amf.ClassObject;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.amf3.ArrayCollection;
import com.quanoria.uv.amf3.ObjectProxy;

import java.io.Externalizable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Contract for creation of Java objects from their representation in the
 * ActionScript and back.</p>
 *
 */
public final class ObjectCreator implements IObjectCreator {

    @Override
    public String getClassName(Externalizable externalizable) {
        // The Java class name is used unchanged as the name written to the stream.
        return externalizable.getClass().getName();
    }

    @Override
    public Externalizable getExternalizable(String name) {
        try {
            // Passing false skips static initialization. Any failure, such as a missing class or
            // no public no-arg constructor, yields null. A class that is not Externalizable also
            // yields null.
            final Class<?> cls = Class.forName(name, false, ObjectCreator.class.getClassLoader());

            if (Externalizable.class.isAssignableFrom(cls))
                return (Externalizable)cls.newInstance();
        } catch (Exception e) {
        }

        return null;
    }

    @Override
    public ClassObject toClassObject(Object o) {
        if (o instanceof ArrayCollection) {
            final ClassObject co = new ClassObject("flex.messaging.io.ArrayCollection");
            // The wrapped array becomes the single "source" property, which toObject reads back.
            co.propertyValues.put("source", ((ArrayCollection)o).array);
            return co;
        } else if (o instanceof ObjectProxy) {
            return new ClassObject("flex.messaging.io.ObjectProxy", ((ObjectProxy)o).object);
        }

        final Class cls = o.getClass();
        final String className = cls.getName();
        final Map<String,Object> propertyValues = new HashMap<String,Object>(16);

        // getFields returns public fields only, inherited ones included. Final, static and
        // transient fields are left out, and a field whose read throws is silently omitted.
        for (final Field field : cls.getFields()) {
            final int modifiers = field.getModifiers();

            if (Modifier.isFinal(modifiers) ||
                Modifier.isStatic(modifiers) ||
                Modifier.isTransient(modifiers))
                continue;

            try {
                propertyValues.put(field.getName(), field.get(o));
            } catch (Exception e) {
            }
        }
        return new ClassObject(className, propertyValues);
    }

    @Override
    public Object toObject(ClassObject co) {
        try {
            if ("flex.messaging.io.ArrayCollection".equals(co.className))
                return new ArrayCollection((List<Object>)co.propertyValues.get("source"));
            else if ("flex.messaging.io.ObjectProxy".equals(co.className))
                return new ObjectProxy(co.propertyValues);

            // Any failure from here on returns the ClassObject itself. This covers a class that
            // cannot be found, no public no-arg constructor, a key without a matching public
            // field, and a value of the wrong type.
            final Class<?> cls = Class.forName(co.className);
            final Object o = cls.newInstance();

            for (Map.Entry<String,Object> e : co.propertyValues.entrySet()) {
                final Field field = cls.getField(e.getKey());

                if (field == null || Modifier.isStatic(field.getModifiers()))
                    continue;

                field.set(o, e.getValue());
            }
            return o;
        } catch (Exception e) {
        }
        // Callers can therefore get a ClassObject back in place of an instance of the named class.
        return co;
    }
}
