/*
 * Builds and starts the view animations for a per-character text effect, and keeps the counters
 * that decide when to switch from character animations to the whole-text loop animation. A caller
 * animates each character with applyTextAnimation and calls shouldContinueTextIteration after each
 * pass. When that returns false, the caller runs applyLoopAnimation, and
 * shouldContinueLoopIteration then reports whether that loop animation is still running, based on
 * the end time it recorded. Settings are plain fields read on each call, so a change applies to
 * the next animation started.
 */
package cn.ixvaren.android.view.anim.character.helper;

import android.os.SystemClock;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import cn.ixvaren.android.view.anim.character.enums.AnimSpeed;
import cn.ixvaren.android.view.anim.character.enums.LoopAnim;
import cn.ixvaren.android.view.anim.character.enums.TextAnim;

import java.util.List;

/**
 * The animations of a CharacterAnimationView. A round animates the characters one by one with
 * the text animation; after textAnimIteration rounds the whole text plays the loop animation,
 * loopAnimIteration times in a row. One animation lasts as long as the speed says.
 */
public class AnimationHelper {

    private TextAnim textAnim = TextAnim.ROTATE_CW;
    private LoopAnim loopAnim = LoopAnim.ZOOM;
    private int textAnimIteration = 1;
    private int loopAnimIteration = 1;
    private AnimSpeed animationSpeed = AnimSpeed.NORMAL;
    private boolean colorAnimEnable;
    private int[] colorAnimationArray;
    private int originalColor;

    /**
     * Counts the passes over the characters finished since the last loop animation; it goes back
     * to zero when it reaches textAnimIteration.
     */
    private int finishedRounds;
    /**
     * Grows with every coloured character and is taken modulo the array length, so the colours
     * cycle through the array across characters and rounds.
     */
    private int colorIndex;
    /**
     * Uptime in milliseconds at which the latest loop animation ends. It is zero until the first
     * one runs, so shouldContinueLoopIteration returns false before then.
     */
    private long loopAnimationEnd;

    public AnimationHelper() {
    }

    /**
     * Animates one character; with colour animation on, it wears the next colour of the colour
     * array while it moves.
     *
     * @return the duration in milliseconds
     */
    public long applyTextAnimation(final TextView view) {
        int duration = animationSpeed.getSpeed();
        Animation animation;
        switch (textAnim) {
            case ROTATE_CCW:
                // Pivots at the view's own centre, so the character spins in place.
                animation = new RotateAnimation(0, -360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                break;
            case JUMP:
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -0.5f);
                animation.setRepeatMode(Animation.REVERSE);
                animation.setRepeatCount(1);
                // JUMP and FADE play forward once and then in reverse (one repeat), so each half
                // gets half the speed and the whole still lasts the speed value. NORMAL gives two
                // halves of 250 ms.
                duration = duration / 2;
                break;
            case FADE:
                animation = new AlphaAnimation(1f, 0.2f);
                animation.setRepeatMode(Animation.REVERSE);
                animation.setRepeatCount(1);
                duration = duration / 2;
                break;
            case ROTATE_CW:
            default:
                animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                break;
        }
        animation.setDuration(duration);
        if (colorAnimEnable && colorAnimationArray != null && colorAnimationArray.length > 0) {
            // The view keeps this colour until the animation ends. The post-increment moves the
            // next character on to the following colour.
            view.setTextColor(colorAnimationArray[colorIndex++ % colorAnimationArray.length]);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Restores the colour given to setOriginalColor rather than the view's earlier
                    // colour, so originalColor must be set to the text colour before animating.
                    view.setTextColor(originalColor);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        view.startAnimation(animation);
        // Returns the full speed rather than the halved duration: for JUMP and FADE two halves of
        // duration/2 equal the speed, so this is the total run time in every case.
        return animationSpeed.getSpeed();
    }

    /**
     * Animates all characters together, loopAnimIteration times.
     *
     * @return the duration in milliseconds
     */
    public long applyLoopAnimation(List<TextView> views) {
        // All views get identical animations started in the same loop, so the characters move
        // together.
        int duration = animationSpeed.getSpeed();
        for (TextView view : views) {
            Animation animation;
            switch (loopAnim) {
                case SHAKE:
                    animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.2f,
                            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                    // CycleInterpolator(2) swings the offset back and forth twice within each
                    // half-pass, which makes the shake.
                    animation.setInterpolator(new CycleInterpolator(2));
                    break;
                case FADE:
                    animation = new AlphaAnimation(1f, 0f);
                    break;
                case ZOOM:
                default:
                    animation = new ScaleAnimation(1f, 1.3f, 1f, 1.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    break;
            }
            // each pass goes out and back
            animation.setDuration(duration / 2);
            animation.setRepeatMode(Animation.REVERSE);
            // A repeat count of 2n-1 gives 2n half-passes, that is n out-and-back cycles. A
            // loopAnimIteration of 3 gives a repeat count of 5, or six halves of duration/2.
            animation.setRepeatCount(loopAnimIteration * 2 - 1);
            view.startAnimation(animation);
        }
        // The total matches the animations just started: NORMAL (500) with 3 iterations gives 1500
        // ms. The long cast keeps the product from overflowing int.
        long total = (long) duration * loopAnimIteration;
        // Stored as an absolute end time so that shouldContinueLoopIteration can poll it with the
        // same uptime clock.
        loopAnimationEnd = SystemClock.uptimeMillis() + total;
        return total;
    }

    /**
     * Asked after each round over the characters: true while fewer than textAnimIteration rounds
     * were played since the last loop animation (another round follows), false when the loop
     * animation is due.
     */
    public boolean shouldContinueTextIteration() {
        // Counts on every call, so the method must be called exactly once per finished round. With
        // textAnimIteration 3 the calls return true, true, false, and then the cycle starts over.
        finishedRounds++;
        if (finishedRounds < textAnimIteration) {
            return true;
        }
        finishedRounds = 0;
        return false;
    }

    /**
     * Asked before each character: true while a loop animation is still running, so the
     * character waits.
     */
    public boolean shouldContinueLoopIteration() {
        // Compares against the same uptime clock that set loopAnimationEnd, so the check holds for
        // exactly the total returned by applyLoopAnimation.
        return SystemClock.uptimeMillis() < loopAnimationEnd;
    }

    public void setTextAnim(TextAnim textAnim) {
        this.textAnim = textAnim;
    }

    public void setLoopAnim(LoopAnim loopAnim) {
        this.loopAnim = loopAnim;
    }

    public void setTextAnimIteration(int textAnimIteration) {
        // Values below one are raised to one. At 1, every round is followed by the loop animation.
        this.textAnimIteration = Math.max(1, textAnimIteration);
    }

    public void setLoopAnimIteration(int loopAnimIteration) {
        // At least one cycle keeps the repeat count 2n-1 at 1 or more.
        this.loopAnimIteration = Math.max(1, loopAnimIteration);
    }

    public void setAnimationSpeed(AnimSpeed animationSpeed) {
        this.animationSpeed = animationSpeed;
    }

    public void setColorAnimEnable(boolean colorAnimEnable) {
        this.colorAnimEnable = colorAnimEnable;
    }

    public void setColorAnimationArray(int[] colorAnimationArray) {
        this.colorAnimationArray = colorAnimationArray;
    }

    public void setOriginalColor(int originalColor) {
        this.originalColor = originalColor;
    }
}
