package cn.ixvaren.config.glide;

/**
 * Glide settings of the library.
 */
public class GlideModelConfig {

    /**
     * When true, LoadImageUtil logs every image URL it loads.
     */
    public static boolean isOpenGlideLog = false;
}
