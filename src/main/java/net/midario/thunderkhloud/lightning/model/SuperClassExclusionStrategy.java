/*
 * Gson exclusion strategy that skips a field when a superclass of its declaring class declares a
 * field with the same name. The subclass field that hides an inherited one is left out, and the
 * ancestor's copy is kept, which avoids Gson's error about duplicate field names. Whole classes
 * are never skipped.
 */
package net.midario.thunderkhloud.lightning.model;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.lang.reflect.Field;

public class SuperClassExclusionStrategy implements ExclusionStrategy {
    public boolean shouldSkipField(FieldAttributes f) {
        final String fieldName = f.getName();
        final Class<?> theClass = f.getDeclaringClass();

        return isFieldInSuperclass(theClass, fieldName);
    }

    private boolean isFieldInSuperclass(Class<?> subclass, String fieldName) {
        Class<?> superclass = subclass.getSuperclass();
        Field field;

        // The walk starts at the direct superclass and runs up to Object. Example: if B extends A
        // and both declare name, B.name is skipped and A.name is kept.
        while (superclass != null) {
            field = getField(superclass, fieldName);

            if (field != null) {
                return true;
            }

            superclass = superclass.getSuperclass();
        }

        return false;
    }

    private Field getField(Class<?> theClass, String fieldName) {
        try {
            // getDeclaredField finds fields of any visibility, but only in that exact class. Any
            // exception, such as NoSuchFieldException, is turned into null, meaning not found.
            return theClass.getDeclaredField(fieldName);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
