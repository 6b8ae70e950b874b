package com.pritenia.eca3x1;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
