package com.nornera.android.private_;

import java.text.Normalizer;
import java.util.Locale;

public final class TextNormalizer
{
    /**
     * Lower case without accents, so that names sort as readers expect ("Écoles" beside "ecoles").
     */
    public static String normalize(String text)
    {
        // NFD splits "é" into "e" and a combining mark, which is then removed. Locale.ROOT avoids
        // locale rules such as the Turkish dotless i.
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
}
