package com.nornera.android.private_;

import java.util.regex.Pattern;

public class AdHtmlHelper
{

    /**
     * Greedy and without DOTALL, so the whole tag must be on a single line to match.
     */
    private static final Pattern videoPattern = Pattern.compile("<video .*>.*\\s*</video>", Pattern.CASE_INSENSITIVE);

    private static final Pattern htmlPattern = Pattern.compile("<html[\\s>]", Pattern.CASE_INSENSITIVE);


    /**
     * Markup without an html tag is put in a transparent, non-scrolling, zero-margin page with a
     * device-width viewport.
     */
    public static String wrapHtml(String html)
    {
        if (!isFullHtml(html))
        {
            html = "<!DOCTYPE html><html style=\"background-color:transparent;margin:0;padding:0;border:0;overflow:hidden;\">"
                    + "<head><meta name=\"viewport\" content=\"width=device-width,height=device-height,user-scalable=no," +
                    "initial-scale=1\"></head>"
                    + "<body frameborder=\"0\" marginheight=\"0\" marginwidth=\"0\" scrolling=\"no\" " +
                    "style=\"background-color:transparent;margin:0;padding:0;border:0;overflow:hidden;\">" +
                    html + "</body></html>";
        }
        return html;
    }

    public static boolean containsVideo(String html)
    {
        // A null html throws.
        return videoPattern.matcher(html).find();
    }


    public static boolean isFullHtml(String html)
    {
        // An html tag in any case and with or without attributes, such as "<HTML lang=..>", counts.
        return htmlPattern.matcher(html).find();
    }


}
