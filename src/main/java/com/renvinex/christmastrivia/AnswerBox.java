/*
 * Builds one answer tile for a trivia question, places it in one of four corners of a parent
 * FrameLayout, shows the result, and tests touches against it. The constructor calls initView,
 * which inflates the answerbox layout and sizes the tile from the parent's current width. It then
 * positions the tile through computeX and computeY, adds it to the parent and starts animateIn.
 * showCorrect and showWrong recolor the inner box and play a sound through SoundManager. hitTest
 * and getCenter reuse the width, height and x, y computed once in initView. The parent must
 * already be laid out, or getWidth returns 0 and the tile gets zero size.
 */
package com.renvinex.christmastrivia;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

class AnswerBox extends LinearLayout {
	
	protected RelativeLayout answerView;
	protected LinearLayout innerBox;
	protected Context context;
	protected FrameLayout parent;
	protected double widthRatio = 0.44;
	protected double heightRatio = 0.85;
	/**
	 * Corner index, where 0 is top-left, 1 top-right, 2 bottom-left and 3 bottom-right; it is also
	 * the child index passed to addView.
	 */
	protected int position = 0;
	/**
	 * Parent-relative position and size in pixels, set once in initView and reused by updateCenter
	 * and updateBounds in place of the measured view size.
	 */
	protected int x = 0;
	protected int y = 0;
	protected int width = 0;
	protected int height = 0;
	protected Point center;
	/**
	 * Screen-coordinate bounds filled by updateBounds; hitTest treats a screenY of 0 as not yet
	 * measured.
	 */
	protected int screenX = 0;
	protected int screenY = 0;
	protected int right = 0;
	protected int bottom = 0;
	
	public AnswerBox(Context context,FrameLayout parent, int pos,String text) {
		super(context);
		try {
			this.context = context;
			position = pos;
			this.parent = parent;
			this.initView(text);
		}
		catch (Exception ex) {
		}
	}
	
	protected void updateBounds() {
		try {
			int centerx = 0;
			int centery = 0;
			int [] thelocation = new int[2];
			
			answerView.getLocationOnScreen(thelocation);
			screenX = thelocation[0];
			screenY = thelocation[1];
			// The right and bottom edges add the computed width and height to the on-screen
			// origin, so they follow the sizes from initView rather than the laid-out size.
			right = screenX + width;
			bottom = screenY + height;

			centerx = screenX + (width / 2);
			centery = screenY + (height / 2);
			new Point(centerx, centery);
		}
		catch (Exception ex) {
		}
	}
	
	protected void initView(String text) {
		try {
			LayoutInflater inflator = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
			answerView = (RelativeLayout)inflator.inflate(R.layout.answerbox, parent, false);
			int parentw = parent.getWidth();
			int parenth = parent.getHeight();
			// For example, a 1000x1600 parent gives width 440 and height 374, and position 3 then
			// places the tile at x 550, y 1216.
			width = (int)((double)parentw * widthRatio);
			height = (int)((double)width * heightRatio);
			x = this.computeX(parentw, width);
			y = this.computeY(parenth, height);
			LinearLayout.LayoutParams lp = new  LinearLayout.LayoutParams(width,height);
			answerView.setLayoutParams(lp);
			answerView.setX(x);
			answerView.setY(y);			
			innerBox = (LinearLayout)answerView.findViewById(R.id.innerbox);
			TextView tv = (TextView)answerView.findViewById(R.id.textitem);
			tv.setText(text);
			// The index must not exceed the parent's child count, or addView throws, the catch
			// swallows it, and the tile never appears.
			parent.addView(answerView,position);
			this.animateIn();
		}
		catch (Exception ex) {
		}
	}
	
	protected void removeAnswer() {
		try {
			parent.removeView(answerView);
		}
		catch (Exception ex) {
		}
	}
	
	protected void showCorrect(boolean correct) {
		try {
			innerBox.setBackgroundColor(Color.GREEN);
			SoundManager.playWinner();
		}
		catch (Exception ex) {
		}
	}
	
	protected void showWrong(boolean correct) {
		try {
			innerBox.setBackgroundColor(Color.RED);
			SoundManager.playGameOver();
		}
		catch (Exception ex) {
		}
	}
	
	protected void animateIn() {
		try {
			SpringAnimation s1 = new SpringAnimation(answerView,DynamicAnimation.X);
			SpringAnimation s2 = new SpringAnimation(answerView,DynamicAnimation.Y);
			SpringForce s3 = new SpringForce();
			float damping = 0.2f;
			float spring = 200;
			s3.setDampingRatio(damping);
			s3.setStiffness(spring);
			s3.setFinalPosition((float)x);
			s1.setSpring(s3);
			// The view already sits at x, so the 500 px/s start velocity pushes it away and the
			// low 0.2 damping ratio lets it bounce back and settle on x.
			s1.setStartVelocity(500.0f);
			s1.start();

		}
		catch (Exception ex) {
		}
	}
	
	/**
	 * Positions other than 0 to 3 keep the default margin of 10, so they overlap the top-left
	 * tile.
	 */
	protected int computeX(int parentwidth,int myw) {
		int result = 10;	
		
		try {
			if (position == 0) {
				result = 10;
			}
			else if (position == 1) {
				result = parentwidth - myw - 10;
			}
			else if (position == 2) {
				result = 10;
			}
			else if (position == 3) {
				result = parentwidth - myw - 10;
			}
	
		}
		catch (Exception ex) {
		}
		
		return result;
	}
	
	protected int computeY(int parenth, int myh) {
		int result = 10;	
		
		try {
			if (position == 0) {
				result = 10;
			}
			else if (position == 1) {
				result = 10;
			}
			else if (position == 2) {
				result = parenth - myh - 10;
			}
			else if (position == 3) {
				result = parenth - myh - 10;
			}
	
		}
		catch (Exception ex) {
		}
		
		return result;
	}
	
	
	protected void updateCenter() {
		try {
			int centerx = 0;
			int centery = 0;

			centerx = x + (width / 2);
			centery = y + (height / 2);
			center = new Point(centerx, centery);
		}
		catch (Exception ex) {
		}
	}
	
	/**
	 * The center is cached after the first call and uses parent-relative x and y, not the screen
	 * coordinates that hitTest uses; it falls back to (0,0) only if updateCenter failed.
	 */
	protected Point getCenter() {
		if (center == null) {
			this.updateCenter();
		}
		if (center == null) {
			return new Point(0,0);
		}
		return center;
	}
	
	protected boolean hitTest(int targetx,int targety) {
		boolean result = false;
		
		try {
			// Bounds are measured lazily on first use; if the tile really sits at screen y 0, they
			// are measured again on every call.
			if (screenY == 0) {
				updateBounds();
			}
			// Both edges are inclusive, so a touch exactly on the right or bottom edge counts as a
			// hit.
			if (targetx >= screenX && targetx <= right) {
				if (targety >= screenY && targety <= bottom) {
					result = true;
				}
			}
		}
		catch (Exception ex) {
		}
		
		return result;
	}
	
}
