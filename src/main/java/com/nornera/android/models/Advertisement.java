/*
 * Base model for an ad read from a JSON object. parseFromJSON fills the shared fields from short
 * keys such as curls, dlurls and exp, and parseToJSON writes the non-null ones back under the same
 * keys. Subclasses pass their ad type to the protected constructor, which then runs parseFromJSON,
 * so any subclass override runs during construction. Click and download URLs are kept as
 * key-to-URL maps and are looked up either by key or by their first entry. The shown and click
 * times are set only through setters and never reach JSON, yet equals and hashCode compare them.
 */
package com.nornera.android.models;

import android.util.Log;

import com.nornera.android.ads.AdType;
import com.nornera.android.models.exceptions.InvalidMappingException;
import com.nornera.android.models.util.JsonMapper;
import com.nornera.android.models.util.Jsonable;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Advertisement implements Jsonable, Serializable
{
	private String id;
	private String crId;
	/**
	 * Key-to-URL map taken from the curls object. It stays null until parsed, and every accessor
	 * then returns null.
	 */
	private HashMap<String, String> clickUrls;
	private HashMap<String, String> downloadUrls;
	private String viewUrl;
	private String clickCountUrl;
	private String baseUrl;
	/**
	 * Read from exp. 0 means unset, and parseToJSON leaves the key out in that case.
	 */
	private long expiry;
	private long shownTime;
	private long clickTime;

	private AdType adType;

	public Advertisement()
	{
	}

	/**
	 * adType is stored before parsing, so a "type" key in the object can still replace it.
	 * parseFromJSON is virtual, so a subclass override runs here before the subclass's field
	 * initializers, and those would overwrite anything it parsed.
	 */
	protected Advertisement(JSONObject object, AdType adType) throws InvalidMappingException
	{
		this.adType = adType;
		parseFromJSON(object);
	}

	/**
	 * The "first" entry follows HashMap iteration order, not the order of keys in the JSON. The
	 * default click key and URL can therefore differ from the first pair the server sent.
	 */
	private String firstKey(HashMap<String, String> map)
	{
		return map != null ? map.keySet().iterator().next() : null;
	}

	private String lookup(HashMap<String, String> map, String key)
	{
		return map != null ? map.get(key) : null;
	}

	private String firstValue(HashMap<String, String> map)
	{
		return map != null ? map.get(map.keySet().iterator().next()) : null;
	}

	public AdType getAdType()
	{
		return adType;
	}

	public String getClickUrl(String key)
	{
		return lookup(clickUrls, key);
	}

	public void setShownTime(long timestamp)
	{
		this.shownTime = timestamp;
	}

	public String getBaseUrl()
	{
		return baseUrl;
	}

	public String getDownloadUrl(String key)
	{
		return lookup(downloadUrls, key);
	}

	public void setClickTime(long timestamp)
	{
		this.clickTime = timestamp;
	}

	public String getClickCountUrl()
	{
		return clickCountUrl;
	}

	public String getViewUrl()
	{
		return viewUrl;
	}

	public String getId()
	{
		return id;
	}

	/**
	 * Both objects must have the exact same runtime class, so a MarkupAdvertisement never equals
	 * an ad of another class. Each reference field is compared null-safely.
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean result;
		if (this == o)
		{
			result = true;
		}
		else if (o == null || getClass() != o.getClass())
		{
			result = false;
		}
		else
		{
			Advertisement that = (Advertisement) o;

			result = expiry == that.expiry && shownTime == that.shownTime &&
					clickTime == that.clickTime && !(id != null ? !id.equals(that.id) : that.id != null) && !(crId != null ? !crId.equals
					(that.crId) : that.crId != null) && adType == that.adType &&
					!(clickUrls != null ? !clickUrls.equals(that.clickUrls) : that.clickUrls != null) &&
					!(downloadUrls != null ? !downloadUrls.equals(that.downloadUrls) : that.downloadUrls != null) && !(viewUrl != null ? !viewUrl.equals(that.viewUrl) :
					that.viewUrl != null) &&
					!(clickCountUrl != null ? !clickCountUrl.equals(that.clickCountUrl) : that.clickCountUrl != null) &&
					!(baseUrl != null ? !baseUrl.equals(that.baseUrl) : that.baseUrl != null);
		}

		return result;
	}

	public String getCrId()
	{
		return crId;
	}

	public String getDefaultClickKey()
	{
		return firstKey(clickUrls);
	}

	public String getDefaultClickUrl()
	{
		return firstValue(clickUrls);
	}

	public String getDefaultDownloadUrl()
	{
		return firstValue(downloadUrls);
	}

	@Override
	public int hashCode()
	{
		int result = id != null ? id.hashCode() : 0;
		result = 31 * result + (crId != null ? crId.hashCode() : 0);
		result = 31 * result + (adType != null ? adType.hashCode() : 0);
		result = 31 * result + (clickUrls != null ? clickUrls.hashCode() : 0);
		result = 31 * result + (downloadUrls != null ? downloadUrls.hashCode() : 0);
		result = 31 * result + (viewUrl != null ? viewUrl.hashCode() : 0);
		result = 31 * result + (clickCountUrl != null ? clickCountUrl.hashCode() : 0);
		result = 31 * result + (baseUrl != null ? baseUrl.hashCode() : 0);
		// Folds the 64-bit value into an int the way Long.hashCode does. For expiry 5 the upper
		// half is 0, so this term is 5.
		result = 31 * result + (int) (expiry ^ (expiry >>> 32));
		result = 31 * result + (int) (shownTime ^ (shownTime >>> 32));
		result = 31 * result + (int) (clickTime ^ (clickTime >>> 32));
		return result;
	}

	public long getShownTime()
	{
		return shownTime;
	}

	@Override
	public void parseFromJSON(JSONObject jsonObject) throws InvalidMappingException
	{
		// A field is overwritten only when its key exists, so parsing into a filled object keeps
		// the values the JSON omits. A key whose value has the wrong type raises JSONException,
		// which is rethrown as InvalidMappingException with the cause attached.
		try
		{
			//parses the common ad info
			if(jsonObject.has("id"))
			{
				id = jsonObject.getString("id");
			}
			if(jsonObject.has("cr_id"))
			{
				crId = jsonObject.getString("cr_id");
			}
			if(jsonObject.has("type"))
			{
				// AdType reads the whole object, not just the type value.
				adType = AdType.fromJSON(jsonObject);
			}
			if(jsonObject.has("curls"))
			{
				clickUrls = JsonMapper.toStringMap(jsonObject.getJSONObject("curls"));
			}
			if(jsonObject.has("dlurls"))
			{
				downloadUrls = JsonMapper.toStringMap(jsonObject.getJSONObject("dlurls"));
			}
			if(jsonObject.has("viurl"))
			{
				viewUrl = jsonObject.getString("viurl");
			}
			if(jsonObject.has("ccurl"))
			{
				clickCountUrl = jsonObject.getString("ccurl");
			}
			if(jsonObject.has("baurl"))
			{
				baseUrl = jsonObject.getString("baurl");
			}
			if(jsonObject.has("exp"))
			{
				expiry = jsonObject.getLong("exp");
			}
		}
		catch(JSONException e)
		{
			throw new InvalidMappingException("Invalid JSONMapping for Advertisement", e);
		}
	}

	@Override
	public JSONObject parseToJSON()
	{
		JSONObject obj = new JSONObject();
		try
		{
			if(id != null) obj.put("id", this.id);
			if(crId != null) obj.put("cr_id", this.crId);
			// The ad type writes its own keys into obj. Its InvalidMappingException is logged
			// below, and obj is still returned.
			if(adType != null) { this.adType.parseToJSON(obj); }
			if(clickUrls != null) obj.put("curls", JsonMapper.mapToJSONObject(clickUrls));
			if(downloadUrls != null) obj.put("dlurls", JsonMapper.mapToJSONObject(downloadUrls));
			if(viewUrl != null) obj.put("viurl", this.viewUrl);
			if(clickCountUrl != null) obj.put("ccurl", this.clickCountUrl);
			if(baseUrl != null) obj.put("baurl", this.baseUrl);
			// A zero expiry is skipped, which matches the value a later parse leaves when exp is
			// missing.
			if(expiry != 0) obj.put("exp", this.expiry);
		}
		catch(JSONException e)
		{
			// ignored; the object built so far is returned
		}
		catch(InvalidMappingException e)
		{
			Log.w("Advertisement","Advertisement JSONMapping has failed", e);
		}
		return obj;
	}

	@Override
	public String toString()
	{
		return "Ad [CpId:" + getId() + "], [Type:" + adType + " ]";
	}

}
