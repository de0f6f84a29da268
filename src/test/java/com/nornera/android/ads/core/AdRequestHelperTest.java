package com.nornera.android.ads.core;

import static org.junit.Assert.assertEquals;

import com.nornera.android.ads.AdsTests;
import com.nornera.android.models.Category;
import com.nornera.android.private_.ResultListener;
import com.nornera.android.resources.exception.NorneRaException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdRequestHelperTest {

    @Test
    public void categoriesComeInTheLocaleSortedByNameWithOtherLast() throws Exception {
        final LinkedBlockingQueue<Object> result = new LinkedBlockingQueue<>();
        AdRequestHelper.requestCategories(AdsTests.init("ads-key"), new Locale("pt", "BR"),
                new ResultListener<List<Category>>() {
                    @Override
                    public void onSuccess(List<Category> categories) {
                        result.add(categories);
                    }

                    @Override
                    public void onError(NorneRaException error) {
                        result.add(error);
                    }
                });
        List<String> names = new ArrayList<>();
        for (Object category : (List<?>) result.poll(10, TimeUnit.SECONDS)) {
            names.add(category.toString());
        }
        assertEquals(List.of("Comida", "Eletrônicos", "Moda", "Ótica", "Saúde", "Outros"), names);
    }
}
