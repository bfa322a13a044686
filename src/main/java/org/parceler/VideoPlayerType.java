package org.parceler;

/**
 * The player of videos: the built-in one on a SurfaceView or a TextureView, or an external app
 */
public enum VideoPlayerType {
    INTERNAL_SURFACEVIEW, INTERNAL_TEXTUREVIEW, EXTERNAL, VLC, MX_PLAYER;

    /** @return the player of the setting's value, the built-in SurfaceView player without one */
    public static VideoPlayerType fromSetting(String value) {
        try {
            return valueOf(value);
        } catch (Exception e) {
            return INTERNAL_SURFACEVIEW;
        }
    }

    /** @return whether an external app plays the videos */
    public boolean isExternal() {
        return ordinal() >= EXTERNAL.ordinal();
    }
}
