package com.welletec.analyticsframework;

/**
 * Wrapper for resource identifiers that have been exposed outside of a library
 * so that they are available as non-constant values in the main application.
 */
public final class R {
    // Suppress default constructor to ensure non-instantiability
    private R() {}

    /**
     * Wrapper for resource identifiers that have been exposed from a library to
     * make them available as non-constant values in the main application that is
     * including the library.
     */
    public static final class id {
        public static final int ratingBar;

        static {
            ratingBar = 2131165401;
        }

        // Suppress default constructor to ensure non-instantiability
        private id() {}
    }

    /**
     * Wrapper for resource identifiers that have been exposed from a library to
     * make them available as non-constant values in the main application that is
     * including the library.
     */
    public static final class layout {
        public static final int star_rating_layout;

        static {
            star_rating_layout = 2131361866;
        }

        // Suppress default constructor to ensure non-instantiability
        private layout() {}
    }
}
