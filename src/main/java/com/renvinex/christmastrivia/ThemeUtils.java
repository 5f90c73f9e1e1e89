/*
 * Maps themeIndex, which AppUtils.init sets at random, to one of three styles and applies it with
 * setTheme; resolveThemeAttr reads a resolved attribute from the activity's current theme, 0 on
 * failure.
 */
package com.renvinex.christmastrivia;

import android.app.Activity;
import android.content.res.Resources.Theme;
import android.util.TypedValue;

final class ThemeUtils {
	protected static int resolveThemeAttr(Activity activity, int attrId){
		try{
			TypedValue typedValue = new TypedValue();
			Theme theme = activity.getTheme();
			theme.resolveAttribute(attrId, typedValue, true);
			return typedValue.data;
		}catch(Exception ex){}
		return 0;
	}
	
	protected static int themeIndex = 0;
	protected static void applyTheme(Activity activity){
		try{
            int theme = R.style.AppThemeRed;
			switch(themeIndex){
				case 0 : theme = R.style.AppThemeRed; break;
				case 1 : theme = R.style.AppThemeYellow; break;
				case 2 : theme = R.style.AppThemePurple; break;
				// Other indices leave the activity's theme unchanged.
				default: return;
			}
			activity.setTheme(theme);
		}catch(Exception ex){}
	}
}
