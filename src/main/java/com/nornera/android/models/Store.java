/*
 * Area subtype for stores. It adds JSON helpers that map lists of stores through JsonMapper, and a
 * text anchor point.
 */
package com.nornera.android.models;

import android.graphics.PointF;

import com.nornera.android.models.exceptions.InvalidMappingException;
import com.nornera.android.models.util.JsonMapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A store, an area that can be presented to your users.
 */
public class Store extends Area
{

	private static final long serialVersionUID = -5813347494652132914L;

	public Store()
	{
	}

	public Store(JSONObject obj) throws InvalidMappingException
	{
		parseFromJSON(obj);
	}

	public static List<Store> parseListFromJSON(JSONObject object) throws InvalidMappingException
	{
		// Reads the array under the areas key of the wrapping object. parseListFromJSONArray takes
		// a bare array instead.
		return JsonMapper.parseArrayFieldInto(object, Store.class, "areas",
			new ArrayList<Store>());
	}

	public static List<Store> parseListFromJSONArray(JSONArray array) throws InvalidMappingException
	{
		return JsonMapper.parseArrayInto(array, Store.class, new ArrayList<Store>());
	}

	public static JSONArray parseListToJSONArray(List<Store> stores) throws InvalidMappingException
	{
		return JsonMapper.toJSONArray(stores);
	}

	public PointF getPoint()
	{
		// A new PointF is built on each call from the text rectangle's x and y, so changing the
		// returned point does not alter the store.
		return new PointF(getTextRectX(), getTextRectY());
	}

	@Override
	public String toString()
	{
		return super.getName();
	}
}
