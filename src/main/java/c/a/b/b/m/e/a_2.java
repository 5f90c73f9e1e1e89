package c.a.b.b.m.e;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import c.a.b.b.m.d_2;

/**
 * Every override hands the call to the helper held in g, and most then end with throw null.
 */
public class a_2
  extends b.d.a.a_2
  implements d_2
{
  private c.a.b.b.m.c_2 g;
  
  @Override
  public void a()
  {
    g.b();
    throw null;
  }
  
  @Override
  public void b()
  {
    g.a();
    throw null;
  }
  
  @Override
  public void draw(Canvas canvas)
  {
    // draw and isOpaque fall back to the superclass only when no helper is set.
    c.a.b.b.m.c_2 helper = g;
    if (helper != null)
    {
      helper.a(canvas);
      throw null;
    }
    super.draw(canvas);
  }
  
  public Drawable getCircularRevealOverlayDrawable()
  {
    g.c();
    throw null;
  }
  
  @Override
  public int getCircularRevealScrimColor()
  {
    g.d();
    throw null;
  }
  
  @Override
  public d_2.e_2 getRevealInfo()
  {
    g.e();
    throw null;
  }
  
  @Override
  public boolean isOpaque()
  {
    c.a.b.b.m.c_2 helper = g;
    if (helper != null)
    {
      helper.f();
      throw null;
    }
    return super.isOpaque();
  }
  
  @Override
  public void setCircularRevealOverlayDrawable(Drawable drawable)
  {
    g.a(drawable);
    throw null;
  }
  
  @Override
  public void setCircularRevealScrimColor(int color)
  {
    g.a(color);
    throw null;
  }
  
  @Override
  public void setRevealInfo(d_2.e_2 revealInfo)
  {
    g.a(revealInfo);
    throw null;
  }
}
