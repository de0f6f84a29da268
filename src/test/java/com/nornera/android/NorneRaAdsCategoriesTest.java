/*
 * Requests the ad categories for Brazilian Portuguese and checks their names arrive sorted with
 * "Outros" last. The expected order needs accent-aware sorting: by raw code points "Ótica" would
 * come after "Saúde", while here it falls between "Moda" and "Saúde" as if spelled with a plain O.
 */
package com.nornera.android;

import static org.junit.Assert.assertEquals;

import com.nornera.android.ads.AdsTests;
import com.nornera.android.core.communication.listeners.CategoriesRequestListener;
import com.nornera.android.exception.NorneRaAPIException;
import com.nornera.android.models.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NorneRaAdsCategoriesTest {

    @Test
    public void categoriesComeInTheLocaleSortedByNameWithOtherLast() throws Exception {
        // Either callback adds one element, so a non-empty list means the request has ended.
        final List<Object> result = new ArrayList<>();
        NorneRa.requestAdsCategories(AdsTests.init("ads-key"), new Locale("pt", "BR"),
                new CategoriesRequestListener() {
                    @Override
                    public void onRequestFinished(List<Category> categories) {
                        result.add(categories);
                    }

                    @Override
                    public void onRequestFailed(NorneRaAPIException exception) {
                        result.add(exception);
                    }
                });
        AdsTests.await(() -> !result.isEmpty());
        List<String> names = new ArrayList<>();
        // If the failure callback ran, the cast to List fails and so does the test.
        for (Object category : (List<?>) result.get(0)) {
            names.add(category.toString());
        }
        assertEquals(List.of("Comida", "Eletrônicos", "Moda", "Ótica", "Saúde", "Outros"), names);
    }
}
