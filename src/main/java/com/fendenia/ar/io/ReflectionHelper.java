package com.fendenia.ar.io;

import java.lang.reflect.Field;

public final class ReflectionHelper {

    private ReflectionHelper() {
    }

    /**
     * Sets a static field, private or not. Throws when the runtime refuses the change.
     */
    public static void setFieldValue(Field field, Object value) throws IllegalAccessException {
        field.setAccessible(true);
        field.set(null, value);
    }
}
