package com.renvinex.christmastrivia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsThemedSceneAndButtons() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout scene = activity.findViewById(R.id.ct_myscene);
        int expected = activity.getResources().getIdentifier("background_" + ThemeUtils.themeIndex, "drawable", activity.getPackageName());
        assertEquals(expected, shadowOf(scene.getBackground()).getCreatedFromResId());
        assertTrue(((ImageButton) activity.findViewById(R.id.ct_playbutton)).hasOnClickListeners());
    }
}
