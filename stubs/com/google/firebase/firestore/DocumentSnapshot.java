// Stand-in for Cloud Firestore's DocumentSnapshot: see FirebaseFirestore.
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

public class DocumentSnapshot {

    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    Object get(String field) {
        return data == null ? null : data.get(field);
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public Double getDouble(String field) {
        Number value = (Number) get(field);
        return value == null ? null : value.doubleValue();
    }

    /** Fills the fields of a new valueType that are named like this document's keys. */
    public <T> T toObject(Class<T> valueType) {
        if (data == null) {
            return null;
        }
        try {
            Constructor<T> constructor = valueType.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Field field : valueType.getDeclaredFields()) {
                Object value = data.get(field.getName());
                if (value == null) {
                    continue;
                }
                field.setAccessible(true);
                // Only int fields get a number converted here, by intValue; Firestore's mapper
                // also converts numbers for long, double and other numeric fields.
                if (value instanceof Number && field.getType() == int.class) {
                    value = ((Number) value).intValue();
                }
                field.set(object, value);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not map the document to " + valueType, e);
        }
    }
}
