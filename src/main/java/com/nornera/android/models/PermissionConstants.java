package com.nornera.android.models;

public interface PermissionConstants
{

	interface Permission
	{
		/**
		 * These codes are matched by LocationData.toProto; any other value is treated there as no
		 * permission.
		 */
		Integer COARSE = 1;
		Integer FINE = 2;
		/**
		 * The crowdsourcing level (a map config's cs_level) from which a location needs
		 * crowdsourcing; see MapConfig.isAboveLevel.
		 */
		Integer REQUIRED_LEVEL = 1;
	}

}
