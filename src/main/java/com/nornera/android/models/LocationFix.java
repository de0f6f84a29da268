/*
 * Tracks the state of one location provider: whether it is enabled, whether it is currently
 * active, and the times of its fixes. setActive and setEnabled keep the rule that an active
 * provider is also enabled.
 */
package com.nornera.android.models;

import java.io.Serializable;

public class LocationFix implements Serializable
{

	public static enum Provider
	{
		WIFI,
		GPS,
		NETWORK,
		GEOCODE,
		DEAD_RECKONING,
		UBEE_LOCATION,
		UBEE_SERVICE;
	}

	private Provider provider;
	private long timestamp;
	private long lastFixTime;
	private boolean enabled;
	private boolean active;
	private String label;

	public LocationFix(Provider provider)
	{
		setProvider(provider);
	}

	public Provider getProvider()
	{
		return provider;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public void setProvider(Provider provider)
	{
		this.provider = provider;
	}

	/**
	 * Activating also enables. setActive(true) calls setEnabled(true), which does not call back
	 * because enabled is then true, so there is no recursion.
	 */
	public void setActive(boolean active)
	{
		this.active = active;
		if(this.active)
		{
			setEnabled(true);
		}
	}

	public void setLastFixTime(long lastFixTime)
	{
		this.lastFixTime = lastFixTime;
	}

	/**
	 * Disabling also deactivates. setEnabled(false) calls setActive(false), which stops there.
	 * Enabling leaves active unchanged.
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		if(!this.enabled)
		{
			setActive(false);
		}
	}

	public boolean isActive()
	{
		return active;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public long getLastFixTime()
	{
		return lastFixTime;
	}

	/**
	 * lastFixTime is not compared, matching hashCode, so two fixes that differ only in it are
	 * equal.
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean retValue = this == o;
		if(!retValue)
		{
			if (o == null)
			{
				retValue = false;
			}
			else if (getClass() != o.getClass())
			{
				retValue = false;
			}
			else
			{
				LocationFix other = (LocationFix) o;
				retValue = true;
				if (enabled != other.enabled)
				{
					retValue = false;
				}
				else if (active != other.active)
				{
					retValue = false;
				}
				else if (label == null ? other.label != null : !label.equals(other.label))
				{
					retValue = false;
				}
				else if (timestamp != other.timestamp)
				{
					retValue = false;
				}
				else if (provider != other.provider)
				{
					retValue = false;
				}
			}
		}
		return retValue;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (enabled ? 1231 : 1237);
		result = prime * result + (active ? 1231 : 1237);
		result = prime * result + ((label == null) ? 0 : label.hashCode());
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		result = prime * result + ((provider == null) ? 0 : provider.hashCode());
		return result;
	}
}
