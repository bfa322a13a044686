package org.parceler;

/**
 * How the viewer draws an image: its frame and its colour effect
 */
public final class vu {
    /** The default frame and effect */
    public static final String c = "NONE", d = "NONE";

    /** The frame round an image */
    public enum a {
        NONE, WHITE, BLACK, SHADOW;

        /** @return the frame of the setting's value, NONE for an unknown one */
        public static a a(String name) {
            try {
                return valueOf(name);
            } catch (Exception e) {
                return NONE;
            }
        }
    }

    /** The colour effect on an image */
    public enum b {
        NONE, GRAYSCALE, SEPIA;

        /** @return the effect of the setting's value, NONE for an unknown one */
        public static b a(String name) {
            try {
                return valueOf(name);
            } catch (Exception e) {
                return NONE;
            }
        }
    }
}
