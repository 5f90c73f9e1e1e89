/*
 * Makes a CardView usable as a circular reveal target. A CircularRevealHelper is created once the
 * CardView constructor returns, and drawing, opacity, the overlay drawable, the scrim color and
 * the reveal info all go through it. actualDraw and actualIsOpaque reach CardView's own behavior
 * directly. That gives the helper a way to draw and query the card without going back through the
 * overridden draw and isOpaque.
 */
package c.a.b.b.m.e;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

import com.google.android.material.circularreveal.CircularRevealHelper;
import com.google.android.material.circularreveal.CircularRevealWidget;

/**
 * Every override hands the call to its CircularRevealHelper.
 */
public class CircularRevealCardView
  extends CardView
  implements CircularRevealWidget
{
  /**
   * Stays null until the superclass constructor returns, so any override called during
   * construction finds no helper.
   */
  private CircularRevealHelper helper;
  
  public CircularRevealCardView(Context context)
  {
    this(context, null);
  }
  
  public CircularRevealCardView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    helper = new CircularRevealHelper(this);
  }
  
  @Override
  public void buildCircularRevealCache()
  {
    helper.buildCircularRevealCache();
  }
  
  @Override
  public void destroyCircularRevealCache()
  {
    helper.destroyCircularRevealCache();
  }
  
  @Override
  public void actualDraw(Canvas canvas)
  {
    super.draw(canvas);
  }
  
  @Override
  public boolean actualIsOpaque()
  {
    return super.isOpaque();
  }
  
  @Override
  public void draw(Canvas canvas)
  {
    // The null check covers calls made while CardView's constructor is still running, before
    // helper is set; those draw as a plain card.
    if (helper != null)
    {
      helper.draw(canvas);
      return;
    }
    super.draw(canvas);
  }
  
  public Drawable getCircularRevealOverlayDrawable()
  {
    return helper.getCircularRevealOverlayDrawable();
  }
  
  @Override
  public int getCircularRevealScrimColor()
  {
    return helper.getCircularRevealScrimColor();
  }
  
  @Override
  public RevealInfo getRevealInfo()
  {
    return helper.getRevealInfo();
  }
  
  @Override
  public boolean isOpaque()
  {
    // Same construction-time guard as draw: with no helper yet, CardView's own opacity is
    // reported.
    if (helper != null)
    {
      return helper.isOpaque();
    }
    return super.isOpaque();
  }
  
  @Override
  public void setCircularRevealOverlayDrawable(Drawable drawable)
  {
    helper.setCircularRevealOverlayDrawable(drawable);
  }
  
  @Override
  public void setCircularRevealScrimColor(int color)
  {
    helper.setCircularRevealScrimColor(color);
  }
  
  @Override
  public void setRevealInfo(RevealInfo revealInfo)
  {
    helper.setRevealInfo(revealInfo);
  }
}
