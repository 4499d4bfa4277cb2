package com.bradator.garrysandhunewsongs;

/**
 * Gives the library views (AspectRatioImageView) their styleables from this app's R.
 */
final class LibraryResources {
    private LibraryResources() {
    }

    static final class styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private styleable() {
        }
    }
}
