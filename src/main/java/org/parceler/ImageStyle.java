package org.parceler;

/**
 * How the viewer draws an image: its frame and its colour effect
 */
public final class ImageStyle {
    /** The default frame and effect */
    public static final String DEFAULT_FRAME = "NONE", DEFAULT_EFFECT = "NONE";

    /** The frame round an image */
    public enum Frame {
        NONE, WHITE, BLACK, SHADOW;

        /** @return the frame of the setting's value, NONE for an unknown one */
        public static Frame fromName(String name) {
            try {
                return valueOf(name);
            } catch (Exception e) {
                return NONE;
            }
        }
    }

    /** The colour effect on an image */
    public enum Effect {
        NONE, GRAYSCALE, SEPIA;

        /** @return the effect of the setting's value, NONE for an unknown one */
        public static Effect fromName(String name) {
            try {
                return valueOf(name);
            } catch (Exception e) {
                return NONE;
            }
        }
    }
}
