/*
 * Parses the server's geofence response into micro fences, an optional macro fence and a sleep
 * value. fromJson reads the "micro" array and the "macro" object through parseGeofence, which
 * fills a SimpleGeofence.Builder with transition masks, timing, position and visit-tracking
 * fields. It then reads the required "sleep" value. Any failure while parsing is reported and
 * rethrown as GeofenceException. getAllGeofences flattens the result into one list.
 */
package com.nornera.android.ads.geofencing;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.nornera.android.exception.GeofenceException;
import com.nornera.android.log.ErrorReporter;
import com.nornera.android.log.LogTagUtils;
import com.nornera.android.private_.CommonUtils;
import com.nornera.android.private_.DevModeChecker;
import com.nornera.android.resources.exception.NorneRaException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofencesServerModel
{
    private static final String LOG_TAG = LogTagUtils.getTag(GeofencesServerModel.class);

    /**
     * Null when the response has no "micro" key.
     */
    public List<SimpleGeofence> microGeofences;

    /**
     * Null when the response has no "macro" key.
     */
    public SimpleGeofence macroGeofence;

    public long sleep;

    public GeofencesServerModel(List<SimpleGeofence> microGeofences, SimpleGeofence macroGeofence, long sleep)
    {
        this.microGeofences = microGeofences;
        this.macroGeofence = macroGeofence;
        this.sleep = sleep;
    }

    // type 1: micro geofence, type 2: macro geofence
    public static SimpleGeofence parseGeofence(int type, JSONObject json) throws JSONException
    {

        SimpleGeofence.Builder builder = new SimpleGeofence.Builder();

        builder.type = type;

        final JSONArray visitTypes = json.optJSONArray("visit_types");

        // All masks start at 0 and each visit type ORs in its bits. For example, ["enter","dwell"]
        // monitors ENTER|DWELL with initial triggers ENTER and DWELL; unknown strings add nothing.
        builder.initialTrigger = 0;
        builder.monitoredTransition = 0;
        builder.transitionTypes = 0;

        if (type == 1)
        {
            builder.monitoredTransition = 0;
            for (int i = 0; i < visitTypes.length(); i++)
            {
                // Adding the transitions from the visit_types
                switch (visitTypes.getString(i))
                {
                    case "enter":
                        builder.monitoredTransition |= Geofence.GEOFENCE_TRANSITION_ENTER;
                        builder.initialTrigger |= GeofencingRequest.INITIAL_TRIGGER_ENTER;
                        break;

                    case "exit":
                        builder.monitoredTransition |= Geofence.GEOFENCE_TRANSITION_EXIT;
                        builder.transitionTypes |= Geofence.GEOFENCE_TRANSITION_EXIT;
                        break;

                    case "dwell":
                        builder.monitoredTransition |= Geofence.GEOFENCE_TRANSITION_DWELL;
                        builder.initialTrigger |= GeofencingRequest.INITIAL_TRIGGER_DWELL | GeofencingRequest.INITIAL_TRIGGER_ENTER;
                        builder.transitionTypes |= Geofence.GEOFENCE_TRANSITION_DWELL;
                        break;
                }

                builder.transitionTypes = builder.monitoredTransition;
            }
        }
        else
        {
            // Macro fences always get these fixed masks, whatever visit_types contains.
            builder.transitionTypes = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
            builder.monitoredTransition = Geofence.GEOFENCE_TRANSITION_EXIT;
            builder.initialTrigger = GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT;
        }
        
        // Missing optional fields fall back to the SimpleGeofence defaults, and a missing id gets
        // a generated one.
        builder.loiteringDelay = json.optInt("visit_dwell_time", SimpleGeofence.DEFAULT_IN_POLL_RATE);
        builder.geofenceId = json.optString("id", SimpleGeofence.generateId());
        if (type == 1)
        {
            // Only micro fences carry a category; a missing one throws JSONException, which
            // fromJson turns into GeofenceException.
            builder.category = json.getString("category");
        }
        else
        {
            builder.category = null;
        }
        builder.latitude = json.getDouble("lat");
        builder.longitude = json.getDouble("lng");
        builder.radius = json.getDouble("radius");
        // The expiry is absolute: a ttl of 3600000 read at time T gives T + 3600000.
        builder.expirationDate = System.currentTimeMillis() + json.getLong("ttl");// ttl is in milliseconds

        // Missing poll rates become 0.
        builder.inPollRate = json.optLong("in_poll_rate");
        builder.outPollRate = json.optLong("out_poll_rate");

        builder.retailIds = new ArrayList<>();
        JSONArray indoorIds = json.optJSONArray("indoor_ids");
        if (indoorIds != null)
        {
            for (int i = 0; i < indoorIds.length(); i++)
            {
                String retailId = indoorIds.getString(i);
                builder.retailIds.add(retailId);
            }
        }
        builder.trackTransition = json.optBoolean("register_visit", false);
        builder.registerTransitionUrl = json.optString("visit_url", null);
        builder.responsivenessDelay = json.optInt("response_delay", SimpleGeofence.DEFAULT_OUT_POLL_RATE);

        return builder.build();
    }

    @Nullable
    public static GeofencesServerModel fromJson(@NonNull final JSONObject jsonResponse) throws GeofenceException
    {
        try
        {
            JSONArray microGeofencesJson;
            List<SimpleGeofence> microGeofences = null;
            // "micro" and "macro" are optional, but a missing "sleep" throws and fails the whole
            // parse.
            if (jsonResponse.has("micro"))
            {
                microGeofencesJson = jsonResponse.getJSONArray("micro");
                if (microGeofencesJson != null)
                {
                    microGeofences = new ArrayList<>();
                    for (int i = 0; i < microGeofencesJson.length(); i++)
                    {
                        microGeofences.add(parseGeofence(1, microGeofencesJson.getJSONObject(i)));
                    }
                }
            }

            SimpleGeofence macroGeofence = null;
            if (jsonResponse.has("macro"))
            {
                JSONObject macro = jsonResponse.getJSONObject("macro");
                macroGeofence = parseGeofence(2, macro);
            }

            long sleep = jsonResponse.getLong("sleep");
            return new GeofencesServerModel(microGeofences, macroGeofence, sleep);
        }
        catch (Throwable e)
        {
            // Reported before rethrowing, so the caller gets a GeofenceException that wraps the
            // cause.
            ErrorReporter.reportError(LOG_TAG, e, DevModeChecker.ErrorCategory.GEOFENCING);
            throw new GeofenceException("Geofence Serialization has failed: " + NorneRaException.getFormattedMessage(e), e);
        }
    }

    public ArrayList<SimpleGeofence> getAllGeofences()
    {
        ArrayList<SimpleGeofence> geofences = new ArrayList<>();
        // Micro fences come first and the macro fence last; the list is empty when both are
        // missing.
        if (!CommonUtils.isEmpty(microGeofences))
        {
            geofences.addAll(microGeofences);
        }
        if (macroGeofence != null)
        {
            geofences.add(macroGeofence);
        }
        return geofences;
    }

    @Override
    public String toString()
    {
        return "GeofencesServerModel{" +
                (microGeofences != null ? "microGeofences=" + microGeofences : "") +
                (macroGeofence != null ? ", macroGeofence=" + macroGeofence : "") +
                ", sleep=" + sleep +
                '}';
    }
}
