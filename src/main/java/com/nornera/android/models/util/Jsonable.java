package com.nornera.android.models.util;

import com.nornera.android.models.exceptions.InvalidMappingException;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A model that reads itself from JSON and writes itself back.
 */
public interface Jsonable extends Serializable
{
    /**
     * Fills this instance from json.
     */
    void parseFromJSON(JSONObject json) throws InvalidMappingException;

    /**
     * Writes the current state to a new object.
     */
    JSONObject parseToJSON() throws InvalidMappingException;
}
