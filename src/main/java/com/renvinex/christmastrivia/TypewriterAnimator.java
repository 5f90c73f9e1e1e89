/*
 * Reveals a string in a TextView one more character every delay milliseconds by reposting one
 * Runnable on a Handler; calling typeText again restarts from the start.
 */
package com.renvinex.christmastrivia;

import android.os.Handler;
import android.widget.TextView;

public class TypewriterAnimator {
	private String text = "";
	private int index;
	private int delay = 100; // text speed
	private Handler handler;
	private TextView textView;

    private Runnable typeRunnable = new Runnable(){
        @Override
        public void run(){
            textView.setText(text.subSequence(0, index++));
            // "abc" shows "", "a", "ab", "abc" over four frames; index is then 4 and reposting
            // stops.
            if (index <= text.length()) {
                handler.postDelayed(typeRunnable, delay);
            }
        }
    };
	public TypewriterAnimator(TextView textView, int delay) {
		this.delay = delay;
		this.textView = textView;
	}
	public void typeText(String text) {
        try {
            this.text = text;
            this.index = 0;
            this.textView.setText("");
            // One Handler for every call, so removeCallbacks cancels the frames of an earlier
            // typing.
            if (handler == null) handler = new Handler();
            // new Handler() needs a Looper thread, so call typeText from the UI thread.
            handler.removeCallbacks(typeRunnable);
            handler.postDelayed(typeRunnable, delay);
        } catch (Exception e) {
        }
    }
}
