package com.nornera.android.private_;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.IOException;

import org.xml.sax.InputSource;

/**
 * Renders an SVG map into a bitmap, which is then used for mapping
 * coordinates to zone colors.
 */
public class SvgMapRenderer
{
  /**
   * Spreads a 16-bit index over the RGB channels so each zone gets a distinct 24-bit colour that
   * survives RGB_565 rendering; e.g. 1 becomes 0x000008.
   */
  private static int encodeColor(int i)
  {
    return (0x001f & i) << 3 | (0x07e0 & i) << 5 | (0xf800 & i) << 8;
  }

  public static final int DEFAULT_COLOR = encodeColor(1);
  private int colorIndex;
  private final Context context;
  private Bitmap bitmap;
  private float scale;

  public SvgMapRenderer(Context context)
  {

    this.context = context;
  }

  private void applyFill(SvgNode node, String color)
  {
    if (node.usesDefaultColor())
    {
      // Default-colour nodes reuse index 1, which matches DEFAULT_COLOR for lookups.
      color = "#" + String.format("%06X", encodeColor(1));
    }
    else if (node.isZone())
    {
      // Zone indices start at 2, so they never collide with the default colour.
      colorIndex++;
      color = "#" + String.format("%06X", encodeColor(colorIndex + 1));
    }
    // A null colour leaves the node's own fill untouched; children inherit whatever colour was
    // chosen here.
    if (color != null) node.setAttribute("fill", color);
    for (SvgNode child : node.getChildren())
    {
      applyFill(child, color);
    }
  }

  /**
   * Reads a pixel from the bitmap. Returns the default color if no map
   * has been rendered and 0 outside the bitmap.
   *
   * @param x x
   * @param y y
   * @return color value
   */
  public int getPixelColor(float x, float y)
  {
    int px = (int) (x * scale);
    int py = (int) (y * scale);

    // This check runs after the scale multiply, so it works even before any map has been rendered.
    if (bitmap == null) return DEFAULT_COLOR;

    if (px < 0 || px >= bitmap.getWidth()) return 0;
    if (py < 0 || py >= bitmap.getHeight()) return 0;

    // The alpha byte is masked off so comparisons use only the RGB value produced by encodeColor.
    return bitmap.getPixel(px, py) & 0xffffff;  // Only use color
  }

  /**
   * Renders a drawable into an RGB_565 bitmap, scaled down so that its
   * pixel count stays within a limit derived from the memory class.
   *
   * @param drawable the drawable object
   * @return resulting bitmap
   */
  public Bitmap renderDrawable(Drawable drawable)
  {
    Bitmap pixels;
    // Allow 0.8 million pixels per megabyte of the memory class, never scaling up
    ActivityManager activityManager = (ActivityManager) context.getSystemService
        (Context.ACTIVITY_SERVICE);
    int memoryClass = activityManager.getMemoryClass();
    // E.g. a memory class of 32 allows 25.6 million pixels.
    float bitmapLimit = memoryClass * 0.8F * 1e6F;
    scale = (float) Math.min(1.0, Math.sqrt(bitmapLimit / (drawable.getIntrinsicHeight() * drawable
        .getIntrinsicWidth())));

    int width = (int) (drawable.getIntrinsicWidth() * scale);
    int height = (int) (drawable.getIntrinsicHeight() * scale);
    pixels = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
    Canvas canvas = new Canvas(pixels);
    // The drawable is drawn at intrinsic size, and the canvas scale shrinks it to fit the bitmap.
    canvas.scale(scale, scale);
    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    drawable.draw(canvas);
    return pixels;
  }

  /**
   * Colors the zones of a map element and renders it into the lookup bitmap.
   *
   * @param mapElement the map element
   * @throws SvgException if the map cannot be parsed
   * @throws IOException if the map cannot be read
   */
  public void render(SvgNode mapElement) throws SvgException, IOException
  {
    // Resetting the counter makes zone colours repeatable for the same map.
    colorIndex = 0;
    mapElement.prepare();
    applyFill(mapElement, null);

    // render drawable from input source
    InputSource inputSource = new InputSource(mapElement.getContent());
    SvgPathParser.ParseOptions options = new SvgPathParser.ParseOptions();
    SvgDocument svgDrawable = SvgPathParser.parse(inputSource, options);

    // The old bitmap is recycled only after parsing succeeds, so a parse failure keeps the
    // previous map.
    if (bitmap != null) bitmap.recycle();
    bitmap = renderDrawable(svgDrawable.getDrawable());
  }

}
