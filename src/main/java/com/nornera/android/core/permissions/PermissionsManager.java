/*
 * Requests runtime permissions and reports the outcome to a listener. requestPermissions filters
 * out the permissions already held. On Android M or later with some still missing, it adds a
 * RequestFragment with no view that carries the missing ones. That fragment asks the system in
 * onCreate, rechecks each permission in onRequestPermissionsResult, removes itself and then calls
 * the listener with either its asked permissions or the refused ones. Below M, or when nothing is
 * missing, the listener is called at once with the full input array.
 */
package com.nornera.android.core.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;

import com.nornera.android.log.NorneRaLogger;
import com.nornera.android.private_.ManifestValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the user for runtime permissions through a fragment without a view, which receives the
 * answer, and tells the listener the outcome.
 */
public final class PermissionsManager
{
    private static final String FRAGMENT_TAG = "com.nornera.android.core.permissions";
    private static final int REQUEST_CODE = 0x4e52;

    private static PermissionsManager instance;

    private PermissionsManager()
    {
    }

    /**
     * Lazily creates the one shared instance; synchronized so that concurrent first calls cannot
     * create two.
     */
    public static synchronized PermissionsManager getInstance()
    {
        if (instance == null)
        {
            instance = new PermissionsManager();
        }
        return instance;
    }

    /**
     * Permissions already granted are not asked again. With checkAutoHide, a refused permission
     * whose dialog the system no longer shows is logged, as the user must then grant it in the
     * settings.
     */
    public void requestPermissions(Activity activity, String[] permissions, boolean checkAutoHide, PermissionsListener listener)
    {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions)
        {
            if (!ManifestValidator.hasPermission(activity, permission))
            {
                missing.add(permission);
            }
        }
        // Before M there is no runtime prompt, so the listener hears granted at once with the
        // whole input array, while the fragment path reports only the missing subset: asking {A,
        // B} with A held and B then granted yields onPermissionsGranted({B}).
        if (missing.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            if (listener != null)
            {
                listener.onPermissionsGranted(permissions);
            }
        }
        else
        {
            RequestFragment fragment = new RequestFragment();
            fragment.permissions = missing.toArray(new String[missing.size()]);
            fragment.checkAutoHide = checkAutoHide;
            fragment.listener = listener;
            // commitAllowingStateLoss lets the request go ahead even after the activity has saved
            // its instance state.
            activity.getFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
        }
    }

    public static class RequestFragment extends Fragment
    {
        /**
         * These are set before the fragment is added and are not saved in its state, so a fragment
         * recreated by the system has them null.
         */
        String[] permissions;
        boolean checkAutoHide;
        PermissionsListener listener;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            if (permissions == null)
            {
                // Recreated by the system without its request.
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
            else
            {
                requestPermissions(permissions, REQUEST_CODE);
            }
        }

        /**
         * The outcome is read from the granted state, which also covers a cancelled request.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] askedPermissions, int[] grantResults)
        {
            List<String> denied = new ArrayList<String>();
            for (String permission : permissions)
            {
                if (!ManifestValidator.hasPermission(getActivity(), permission))
                {
                    denied.add(permission);
                    if (checkAutoHide && !shouldShowRequestPermissionRationale(permission))
                    {
                        NorneRaLogger.logWarning(permission + " was refused and the system no longer asks for it; it can be granted in the app settings.");
                    }
                }
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (listener != null)
            {
                if (denied.isEmpty())
                {
                    listener.onPermissionsGranted(permissions);
                }
                else
                {
                    listener.onPermissionsDenied(denied.toArray(new String[denied.size()]));
                }
            }
        }
    }
}
