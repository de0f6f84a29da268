/*
 * Maps annotated fields to and from JSON by reflection: getJsonFields gathers the marked fields,
 * and parseFromJSON and parseToJSON walk that list, converting each value through fromJson or
 * toJson by the field's declared generic type. Nested models, lists, sets, strings, booleans and
 * four numeric types are handled recursively. Any failure on a field is wrapped with its key and
 * the class name.
 */
package com.nornera.android.models.util;

import com.nornera.android.models.exceptions.InvalidMappingException;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A model whose {@link JsonField} fields, in this class and its superclasses, are mapped to and
 * from JSON keys. Keys absent from the JSON leave their fields as they are.
 */
public abstract class JsonModel implements Jsonable
{
    private static final long serialVersionUID = 5166468476396453395L;

    /**
     * Runtime retention lets isAnnotationPresent find the marker while fields are scanned.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface JsonField
    {
        String key();
    }

    private List<Field> getJsonFields()
    {
        List<Field> fields = new ArrayList<>();
        // Fields of the runtime class come first, then those of each superclass; the list is
        // rebuilt on every read and write.
        for (Class<?> type = getClass(); type != null && type != Object.class; type = type.getSuperclass())
        {
            for (Field field : type.getDeclaredFields())
            {
                if (field.isAnnotationPresent(JsonField.class))
                {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    @Override
    public void parseFromJSON(JSONObject json) throws InvalidMappingException
    {
        for (Field field : getJsonFields())
        {
            String key = field.getAnnotation(JsonField.class).key();
            try
            {
                // A key that holds JSON null is treated like a missing key, so the field keeps its
                // current value.
                if (json.has(key) && !json.isNull(key))
                {
                    field.set(this, fromJson(json.get(key), field.getGenericType()));
                }
            }
            catch (Exception e)
            {
                throw new InvalidMappingException("Invalid JSON mapping of '" + key + "' in " + getClass().getSimpleName(), e);
            }
        }
    }

    @Override
    public JSONObject parseToJSON() throws InvalidMappingException
    {
        JSONObject json = new JSONObject();
        for (Field field : getJsonFields())
        {
            String key = field.getAnnotation(JsonField.class).key();
            try
            {
                Object value = field.get(this);
                // Null fields are left out, so after a round trip the target field keeps whatever
                // it held. If a class and its superclass use the same key, the superclass field is
                // written later and its value wins.
                if (value != null)
                {
                    json.put(key, toJson(value));
                }
            }
            catch (Exception e)
            {
                throw new InvalidMappingException("Invalid JSON mapping of '" + key + "' in " + getClass().getSimpleName(), e);
            }
        }
        return json;
    }

    private static Object fromJson(Object value, Type type) throws Exception
    {
        if (type instanceof ParameterizedType)
        {
            ParameterizedType parameterized = (ParameterizedType) type;
            Class<?> raw = (Class<?>) parameterized.getRawType();
            Type elementType = parameterized.getActualTypeArguments()[0];
            JSONArray array = (JSONArray) value;
            // Only the first type argument is used; Set types get a HashSet and every other
            // parameterized type an ArrayList, and the value must be a JSONArray.
            Collection<Object> collection = Set.class.isAssignableFrom(raw) ? new HashSet<>() : new ArrayList<>();
            for (int i = 0; i < array.length(); i++)
            {
                collection.add(fromJson(array.get(i), elementType));
            }
            return collection;
        }
        Class<?> target = (Class<?>) type;
        if (Jsonable.class.isAssignableFrom(target))
        {
            Jsonable model = (Jsonable) target.getDeclaredConstructor().newInstance();
            model.parseFromJSON((JSONObject) value);
            return model;
        }
        if (target == String.class)
        {
            // Any JSON value is taken as text, e.g. 3 becomes "3".
            return value.toString();
        }
        if (target == boolean.class || target == Boolean.class)
        {
            // Strings go through Boolean.valueOf, so "true" in any case gives true and anything
            // else, e.g. "yes", gives false.
            return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
        }
        // Values that are not numbers are parsed as a double first, e.g. "3.9" becomes 3.9 and
        // then 3 for an int field; a non-numeric string fails here with NumberFormatException.
        Number number = value instanceof Number ? (Number) value : Double.valueOf(value.toString());
        if (target == long.class || target == Long.class)
        {
            return number.longValue();
        }
        if (target == int.class || target == Integer.class)
        {
            return number.intValue();
        }
        if (target == float.class || target == Float.class)
        {
            return number.floatValue();
        }
        if (target == double.class || target == Double.class)
        {
            return number.doubleValue();
        }
        // Reached only when the value parsed as a number, so an unsupported type holding a
        // non-numeric value fails at the parse above instead.
        throw new InvalidMappingException("Unsupported field type " + target.getName());
    }

    private static Object toJson(Object value) throws Exception
    {
        if (value instanceof Jsonable)
        {
            return ((Jsonable) value).parseToJSON();
        }
        if (value instanceof Collection)
        {
            JSONArray array = new JSONArray();
            for (Object element : (Collection<?>) value)
            {
                array.put(toJson(element));
            }
            return array;
        }
        // Strings, numbers and booleans go to put as they are; a Set is written in its iteration
        // order.
        return value;
    }
}
