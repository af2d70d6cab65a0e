package br.com.velrelia.muambatracker;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
