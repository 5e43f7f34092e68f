package com.example.alarmactivity;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
