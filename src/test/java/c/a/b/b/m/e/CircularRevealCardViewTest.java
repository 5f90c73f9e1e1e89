/*
 * Checks, by rendering into a bitmap, that the card paints its own background and that a circular
 * reveal scrim colour, once set, is drawn over that background at the centre pixel.
 */
package c.a.b.b.m.e;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode rasterises draw calls into real pixels, which middlePixel reads back with
 * getPixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircularRevealCardViewTest {
    /**
     * Draws the card once into a fresh 100×100 bitmap and reads (50, 50), the centre of a card
     * laid out from 0,0 to 100,100.
     */
    private static int middlePixel(CircularRevealCardView card) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        card.draw(new Canvas(bitmap));
        return bitmap.getPixel(50, 50);
    }

    @Test
    public void drawsTheCardThenTheRevealScrimOverIt() {
        CircularRevealCardView card = new CircularRevealCardView(RuntimeEnvironment.getApplication());
        card.setCardBackgroundColor(Color.RED);
        // Zero radius and elevation keep rounded corners and shadow from altering the pixels being
        // compared.
        card.setRadius(0);
        card.setCardElevation(0);
        // Measure and layout give the card its 100×100 bounds before it is drawn.
        int size = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        card.measure(size, size);
        card.layout(0, 0, 100, 100);
        assertEquals(Color.RED, middlePixel(card));

        // The same card is redrawn after the scrim colour is set, so blue at the centre shows the
        // scrim covers the red background.
        card.setCircularRevealScrimColor(Color.BLUE);
        assertEquals(Color.BLUE, middlePixel(card));
    }
}
