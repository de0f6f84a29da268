/*
 * Declares C2D_MESSAGE, a permission name string, inside a nested permission class.
 */
package com.nornera.android;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.example.arcadeapp.permission.C2D_MESSAGE";
    }
}
