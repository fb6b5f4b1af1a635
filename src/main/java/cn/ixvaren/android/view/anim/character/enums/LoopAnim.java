/*
 * Lists the whole-text animations with the integer code each one has in the loopAnimation
 * attribute. fromId turns a code back into a constant and falls back to ZOOM.
 */
package cn.ixvaren.android.view.anim.character.enums;

/**
 * The animation played on the whole text after each round over the characters; the value is
 * that of the loopAnimation attribute.
 */
public enum LoopAnim {
    ZOOM(1), SHAKE(2), FADE(3);

    private final int animType;

    LoopAnim(int animType) {
        this.animType = animType;
    }

    public int getAnimType() {
        return animType;
    }

    /**
     * The animation with that value, ZOOM for an unknown one.
     */
    public static LoopAnim fromId(int id) {
        // For example, fromId(2) gives SHAKE, while fromId(0) or fromId(7) matches nothing and
        // falls through to ZOOM.
        for (LoopAnim a : values()) {
            if (a.animType == id) {
                return a;
            }
        }
        return ZOOM;
    }
}
