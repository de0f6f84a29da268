/*
 * Supplies the asset folder for bundled ad files and detects a script tag, in any letter case,
 * whose src is exactly "mraid.js" in matching single or double quotes and whose body is only
 * whitespace. Null markup gives false.
 */
package com.nornera.android.private_;

import java.util.regex.Pattern;

public class MraidHelper
{

    public static String getAssetBasePath()
    {
        return "file:///android_asset/nornera/";
    }

    private static final String mraidScriptRegex = "<script\\s+[^>]*\\bsrc\\s*=\\s*([\"'])" + Pattern.quote("mraid.js") + "\\1[^>]*>\\s*</script>\\n*";
    private static final Pattern mraidScriptPattern = Pattern.compile(mraidScriptRegex, Pattern.CASE_INSENSITIVE);

    public static boolean containsMraidScript(String markup)
    {
        return markup == null ? false : mraidScriptPattern.matcher(markup).find();
    }
}
