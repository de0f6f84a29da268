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
	}

}
