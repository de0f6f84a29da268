/*
 * Ad whose content is a markup string. It adds the markup and uses_js keys to the fields
 * Advertisement parses and writes.
 */
package com.nornera.android.models;

import com.nornera.android.ads.AdType;
import com.nornera.android.models.exceptions.InvalidMappingException;
import com.nornera.android.private_.CommonUtils;
import com.nornera.android.private_.MraidHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class MarkupAdvertisement extends Advertisement
{
	/**
	 * Declared without initializers because the super constructor fills these fields through
	 * parseFromJSON. An initializer would run afterwards and reset them.
	 */
	private String markup;

	private boolean usesJs;

	public MarkupAdvertisement()
	{
		super();
	}

	public MarkupAdvertisement(JSONObject obj, AdType type) throws InvalidMappingException
	{
		super(obj, type);
	}

	public boolean isUsesJs()
	{
		return usesJs;
	}

	public String getMarkup()
	{
		return markup;
	}

	public boolean hasMraidScript()
	{
		return MraidHelper.containsMraidScript(markup);
	}

	@Override
	public void parseFromJSON(JSONObject jsonObject) throws InvalidMappingException
	{
		// Common fields are parsed first. A JSONException in this method keeps the original stack
		// trace but is not attached as a cause.
		super.parseFromJSON(jsonObject);
		try
		{

			if(jsonObject.has(Fields.MARKUP))
			{
				markup = jsonObject.getString(Fields.MARKUP);
			}

			if(jsonObject.has(Fields.USES_JS))
			{
				usesJs = jsonObject.getBoolean(Fields.USES_JS);
			}

		}
		catch(JSONException e)
		{
			InvalidMappingException ie = new InvalidMappingException("Invalid JSONMapping for Advertisement");
			ie.setStackTrace(e.getStackTrace());
			throw ie;
		}
	}

	@Override
	public JSONObject parseToJSON()
	{
		JSONObject obj = super.parseToJSON();
		try
		{
			if(!CommonUtils.isEmpty(markup))
			{
				obj.put(Fields.MARKUP, this.markup);
			}
			// false is left out, and a later parse then keeps usesJs at its default false, so the
			// round trip still holds.
			if(usesJs)
			{
				obj.put(Fields.USES_JS, true);
			}
		}
		catch(JSONException e)
		{
		}
		return obj;
	}

	private static class Fields
	{
		private static final String MARKUP = "markup";
		private static final String USES_JS = "uses_js";
	}
}
