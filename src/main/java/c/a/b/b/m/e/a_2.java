package c.a.b.b.m.e;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

import com.google.android.material.circularreveal.CircularRevealHelper;
import com.google.android.material.circularreveal.CircularRevealWidget;

/**
 * Every override hands the call to the helper held in g.
 */
public class a_2
  extends CardView
  implements CircularRevealWidget
{
  private CircularRevealHelper g;
  
  public a_2(Context context)
  {
    this(context, null);
  }
  
  public a_2(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    g = new CircularRevealHelper(this);
  }
  
  @Override
  public void buildCircularRevealCache()
  {
    g.buildCircularRevealCache();
  }
  
  @Override
  public void destroyCircularRevealCache()
  {
    g.destroyCircularRevealCache();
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
    // draw and isOpaque fall back to the superclass only when no helper is set.
    CircularRevealHelper helper = g;
    if (helper != null)
    {
      helper.draw(canvas);
      return;
    }
    super.draw(canvas);
  }
  
  public Drawable getCircularRevealOverlayDrawable()
  {
    return g.getCircularRevealOverlayDrawable();
  }
  
  @Override
  public int getCircularRevealScrimColor()
  {
    return g.getCircularRevealScrimColor();
  }
  
  @Override
  public RevealInfo getRevealInfo()
  {
    return g.getRevealInfo();
  }
  
  @Override
  public boolean isOpaque()
  {
    CircularRevealHelper helper = g;
    if (helper != null)
    {
      return helper.isOpaque();
    }
    return super.isOpaque();
  }
  
  @Override
  public void setCircularRevealOverlayDrawable(Drawable drawable)
  {
    g.setCircularRevealOverlayDrawable(drawable);
  }
  
  @Override
  public void setCircularRevealScrimColor(int color)
  {
    g.setCircularRevealScrimColor(color);
  }
  
  @Override
  public void setRevealInfo(RevealInfo revealInfo)
  {
    g.setRevealInfo(revealInfo);
  }
}
