// Stand-in for the Google Mobile Ads SDK's MediationAdRequest, which no registry here serves: the
// targeting of one ad request, as the SDK hands it to a mediation custom event.
package com.google.android.gms.ads.mediation;

import java.util.Date;
import java.util.Set;

public interface MediationAdRequest {
    int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;
    int TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE = 0;
    int TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED = -1;

    Date getBirthday();

    /** 0 unknown, 1 male, 2 female. */
    int getGender();

    Set<String> getKeywords();

    /** One of the TAG_FOR_CHILD_DIRECTED_TREATMENT_* values. */
    int taggedForChildDirectedTreatment();
}
