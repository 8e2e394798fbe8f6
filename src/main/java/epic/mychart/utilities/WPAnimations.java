/*
 * Fades a view in or out using animation resources, and skips a request when the view is already
 * in, or already heading to, the requested state. doFade chooses the resource, the target
 * visibility and a listener, then hands them to applyAnimation. applyAnimation decides whether to
 * start the fade by checking the view's current animation and a resource id kept in the view's tag
 * under ViewTagAnimationRes. Each listener clears that tag when its fade reaches the point where
 * visibility changes, so a set tag means a fade is still pending.
 */
package epic.mychart.utilities;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import epic.mychart.android.R;

/**
 * This is a helper class for animations within the MyChart app. 
 */
public class WPAnimations {
	
	public static void doFade(Context context, final View v, boolean isFadeIn, long startOffset){
		Animation.AnimationListener listener;
		int visibility, animationId;
		if(isFadeIn){
			// Clickability changes at once rather than when the animation ends, so a fading-out
			// view stops taking taps immediately.
			v.setClickable(true);
			visibility = View.VISIBLE;
			animationId = R.anim.myc_appear;
			listener = new Animation.AnimationListener() {
	            @Override public void onAnimationEnd(Animation animation) {
	                //Do Nothing
	            } 			
	            @Override public void onAnimationRepeat(Animation animation) {     
	            	//Do Nothing 
	            }          
	            @Override
	            public void onAnimationStart(Animation animation) {
	            	// The view is made visible when the fade-in starts so the fade can be seen,
	            	// and the pending-fade tag is cleared.
	            	v.setVisibility(View.VISIBLE);
	            	v.setTag(R.id.ViewTagAnimationRes, null);
	            }
	         };  
		}else{
			v.setClickable(false);
			visibility = View.INVISIBLE;
			animationId = R.anim.myc_disappear;
			listener = new Animation.AnimationListener() {
	            @Override 
	            public void onAnimationEnd(Animation animation) {
	                 // The view is hidden only when the fade-out ends, so it stays on screen while
	                 // it fades.
	                 v.setVisibility(View.INVISIBLE);
	                 v.setTag(R.id.ViewTagAnimationRes, null);
	            }
	            
	            @Override public void onAnimationRepeat(Animation animation) {     
	            	//Do Nothing 
	            }              
	            @Override public void onAnimationStart(Animation animation) {
	               //Do Nothing
	            }
	         };
		}
		
		if(animationId >= 0){ 
			applyAnimation(context, v, startOffset, listener, animationId, visibility);
		}
	}
	 
	private static void applyAnimation(Context context, final View v, long startOffset,
			Animation.AnimationListener listener, int animationId, int visibility) {
		Animation anim = v.getAnimation();	
		boolean noAnimRunning = (anim == null || anim.hasEnded());
		// Holds the resource id of the last fade applied whose listener has not yet cleared it, or
		// null.
		Integer tagAnimRes =  (Integer) v.getTag(R.id.ViewTagAnimationRes);
		
		// Skip when a running or already finished state matches this animation
		if ( !((!noAnimRunning || v.getVisibility() == visibility) && (tagAnimRes == null || tagAnimRes.equals(animationId)))) {
			// The animation starts unless a previous one is running or the view already has the
			// target visibility, and the tag is null or equal to this id. For example, a fade-out
			// requested during a running fade-in has a tag that differs, so it starts. A fade-in
			// on a visible, idle view with no tag is skipped.
			anim = AnimationUtils.loadAnimation(context, animationId);
			anim.setAnimationListener(listener);
			v.clearAnimation();
			// The tag is recorded so that a repeat request for the same fade is skipped while this
			// one is pending.
			v.setTag(R.id.ViewTagAnimationRes, animationId);
			anim.setStartTime(startOffset);
			v.setAnimation(anim);
		}
	}

}
