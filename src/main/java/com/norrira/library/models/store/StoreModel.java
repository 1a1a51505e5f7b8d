package com.norrira.library.models.store;

import com.norrira.library.util.StringUtil;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A record kept in the local store as JSON: each public field under its own name.
 */
public abstract class StoreModel {

    /**
     * Null fields are left out; null if a field cannot be written.
     */
    public String toJsonString() {
        try {
            JSONObject json = new JSONObject();
            // getFields includes public fields inherited from superclasses.
            for (Field field : getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    // JSONObject.put with a null value removes the key, which leaves null fields
                    // out.
                    json.put(field.getName(), field.get(this));
                }
            }
            return json.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null for null, empty or malformed text.
     */
    public static <T extends StoreModel> T fromJsonString(Class<T> cls, String text) {
        if (StringUtil.isEmpty(text)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            // Needs a public no-argument constructor, or the result is null.
            T model = cls.newInstance();
            for (Field field : cls.getFields()) {
                // Keys that are missing keep the field's default value.
                if (Modifier.isStatic(field.getModifiers()) || !json.has(field.getName())) {
                    continue;
                }
                // Only int and String fields can be filled; a field of any other type makes the
                // whole result null.
                if (field.getType() == int.class) {
                    field.setInt(model, json.getInt(field.getName()));
                } else {
                    field.set(model, json.getString(field.getName()));
                }
            }
            return model;
        } catch (Exception e) {
            return null;
        }
    }
}
