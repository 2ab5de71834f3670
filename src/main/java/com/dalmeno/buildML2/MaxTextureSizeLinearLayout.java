/*
 * Records the largest bitmap size that a hardware-accelerated canvas accepts into TextureLimits
 * during the layout's first draw.
 */
package com.dalmeno.buildML2;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout
  extends LinearLayout
{
  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    // Drawing is switched on so that onDraw runs at least once.
    setWillNotDraw(false);
  }

  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    setWillNotDraw(false);
  }

  public void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (canvas.isHardwareAccelerated()))
    {
      TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
      TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
    }
    // Drawing is switched off after one pass, so later frames skip onDraw and the limits are read
    // only once. On a software canvas the limits stay unchanged.
    setWillNotDraw(true);
  }
}
