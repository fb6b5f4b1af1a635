/*
 * Maps the three speed choices to per-character animation durations in milliseconds. fromId looks
 * a speed up by that millisecond value.
 */
package cn.ixvaren.android.view.anim.character.enums;

/**
 * Animation speed; the value is the duration in milliseconds of one character animation, and is
 * also the value of the animationSpeed attribute.
 */
public enum AnimSpeed {
    SLOW(800), NORMAL(500), FAST(300);

    private final int speed;

    AnimSpeed(int speed) {
        this.speed = speed;
    }

    public int getSpeed() {
        return speed;
    }

    /**
     * The speed with that value, NORMAL for an unknown one.
     */
    public static AnimSpeed fromId(int id) {
        // A linear scan over the constants: only 800, 500 or 300 match, and any other value,
        // including 0, gives NORMAL.
        for (AnimSpeed s : values()) {
            if (s.speed == id) {
                return s;
            }
        }
        return NORMAL;
    }
}
