/*
 * Lists the single-character animations with the integer code each one has in the textAnimation
 * attribute. fromId turns a code back into a constant and falls back to ROTATE_CW.
 */
package cn.ixvaren.android.view.anim.character.enums;

/**
 * The animation played on one character at a time; the value is that of the textAnimation
 * attribute.
 */
public enum TextAnim {
    ROTATE_CW(1), ROTATE_CCW(2), JUMP(3), FADE(4);

    private final int animType;

    TextAnim(int animType) {
        this.animType = animType;
    }

    public int getAnimType() {
        return animType;
    }

    /**
     * The animation with that value, ROTATE_CW for an unknown one.
     */
    public static TextAnim fromId(int id) {
        // For example, fromId(3) gives JUMP, while 0 or 5 match nothing and give ROTATE_CW.
        for (TextAnim a : values()) {
            if (a.animType == id) {
                return a;
            }
        }
        return ROTATE_CW;
    }
}
