/*
 * Static helpers between org.json values and Jsonable models or string maps; the work on each
 * model is delegated to its parseFromJSON and parseToJSON. The array readers fill a collection the
 * caller supplies and hand that same collection back.
 */
package com.nornera.android.models.util;

import com.nornera.android.models.exceptions.InvalidMappingException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts collections of models and string maps to and from JSON.
 */
public final class JsonMapper
{
    public static <T extends Jsonable, C extends Collection<? super T>> C parseArrayInto(
            JSONArray array, Class<T> type, C into) throws InvalidMappingException
    {
        try
        {
            for (int i = 0; i < array.length(); i++)
            {
                // Each element needs a no-argument constructor; reflection failures and elements
                // that are not objects are wrapped below, and elements added before a failure stay
                // in the caller's collection.
                T model = type.getDeclaredConstructor().newInstance();
                model.parseFromJSON(array.getJSONObject(i));
                into.add(model);
            }
            return into;
        }
        catch (InvalidMappingException e)
        {
            // Rethrown as it is, so a model's own message is not wrapped a second time.
            throw e;
        }
        catch (Exception e)
        {
            throw new InvalidMappingException("Invalid JSON array of " + type.getSimpleName(), e);
        }
    }

    /**
     * Reads the array under the given key of the object.
     */
    public static <T extends Jsonable, C extends Collection<? super T>> C parseArrayFieldInto(
            JSONObject object, Class<T> type, String field, C into) throws InvalidMappingException
    {
        // optJSONArray gives null both for a missing key and for a value that is not an array, so
        // both fail here.
        JSONArray array = object.optJSONArray(field);
        if (array == null)
        {
            throw new InvalidMappingException("Missing JSON array '" + field + "'");
        }
        return parseArrayInto(array, type, into);
    }

    public static JSONArray toJSONArray(Collection<? extends Jsonable> models) throws InvalidMappingException
    {
        JSONArray array = new JSONArray();
        for (Jsonable model : models)
        {
            // A model's InvalidMappingException propagates unchanged; the array keeps the
            // collection's iteration order.
            array.put(model.parseToJSON());
        }
        return array;
    }

    /**
     * Writes the models as an array under the given key of a new object.
     */
    public static JSONObject toJSONArrayField(Collection<? extends Jsonable> models, String field)
            throws InvalidMappingException
    {
        try
        {
            // Only put's JSONException is caught here; failures of the models pass through
            // toJSONArray unwrapped.
            return new JSONObject().put(field, toJSONArray(models));
        }
        catch (JSONException e)
        {
            throw new InvalidMappingException("Invalid JSON array '" + field + "'", e);
        }
    }

    /**
     * Unlike the other helpers, this one throws JSONException to the caller rather than
     * InvalidMappingException.
     */
    public static HashMap<String, String> toStringMap(JSONObject object) throws JSONException
    {
        HashMap<String, String> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            map.put(key, object.getString(key));
        }
        return map;
    }

    public static JSONObject mapToJSONObject(Map<String, String> map) throws InvalidMappingException
    {
        try
        {
            JSONObject object = new JSONObject();
            for (Map.Entry<String, String> entry : map.entrySet())
            {
                object.put(entry.getKey(), entry.getValue());
            }
            return object;
        }
        catch (JSONException e)
        {
            throw new InvalidMappingException("Invalid JSON map", e);
        }
    }
}
