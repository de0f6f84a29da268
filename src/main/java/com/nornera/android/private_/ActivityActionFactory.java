/*
 * Builds the BaseAdFragment for an activity from a bundle; factories are Serializable.
 */
package com.nornera.android.private_;

import android.app.Activity;
import android.os.Bundle;

import java.io.Serializable;

public interface ActivityActionFactory
        extends Serializable
{

    BaseAdFragment createAction(Activity activity, Bundle bundle);
}
