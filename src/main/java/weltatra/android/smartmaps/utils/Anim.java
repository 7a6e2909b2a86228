/*
 * Builds a new shake animation on each call: a horizontal offset that swings up to 10 pixels,
 * cycled seven times within one second.
 */
package weltatra.android.smartmaps.utils;

import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

public class Anim {
	
	public static Animation getShake() {
		Animation menuSettingsAnim = new TranslateAnimation(0, 10, 0, 0);
		menuSettingsAnim.setDuration(1000);
		menuSettingsAnim.setInterpolator(new CycleInterpolator(7f));
		
		return menuSettingsAnim;
	}
	

}
