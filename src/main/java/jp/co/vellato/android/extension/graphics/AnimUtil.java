package jp.co.vellato.android.extension.graphics;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Animation helpers.
 */
public class AnimUtil {

	/**
	 * @param duration milliseconds
	 * @param from start alpha (0.0 - 1.0)
	 * @param to end alpha (0.0 - 1.0)
	 */
	public static Animation createAlphaAnimation(long duration, float from, float to) {
		AlphaAnimation anim = new AlphaAnimation(from, to);
		// No fill-after is set, so the view goes back to its own alpha when the animation ends.
		anim.setDuration(duration);
		return anim;
	}
}
