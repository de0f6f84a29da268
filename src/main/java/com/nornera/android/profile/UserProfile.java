package com.nornera.android.profile;

import android.content.Context;

import com.nornera.android.models.util.PersistentModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's gender and birth date for ad targeting. A profile saved with save(Context) is sent
 * with the requests that carry no valid profile of their own.
 */
public class UserProfile extends PersistentModel
{
    public enum Gender
    {
        MALE, FEMALE, UNDEFINED
    }

    @JsonField(key = "gender")
    private String gender;

    @JsonField(key = "birthdate")
    private String birthdate;

    public UserProfile()
    {
        super(0);
    }

    public UserProfile(Gender gender, Date birthdate)
    {
        this();
        // UNDEFINED and null are both stored as null, so no gender is sent. Locale.US keeps the
        // lowercase name locale-independent: MALE becomes "male".
        this.gender = gender == null || gender == Gender.UNDEFINED ? null : gender.name().toLowerCase(Locale.US);
        // A new formatter each time, since SimpleDateFormat is not thread-safe. The day is taken
        // in the default time zone.
        this.birthdate = birthdate == null ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(birthdate);
    }

    /**
     * The saved profile; it is not valid when none was saved.
     */
    public static UserProfile getSavedProfile(Context context)
    {
        // When nothing was saved both fields stay null and isValid is false.
        UserProfile profile = new UserProfile();
        profile.restore(context);
        return profile;
    }

    public boolean isValid()
    {
        // Either field alone makes the profile worth sending.
        return gender != null || birthdate != null;
    }

    public void parseToJSON(JSONObject out) throws JSONException
    {
        out.putOpt("gender", gender);
        out.putOpt("birthdate", birthdate);
    }

    @Override
    public String getUniqueName()
    {
        return "UserProfile";
    }

    @Override
    protected void onUpgrade(int storedVersion, String json)
    {
    }

    @Override
    protected void onDowngrade(int storedVersion, String json)
    {
    }
}
