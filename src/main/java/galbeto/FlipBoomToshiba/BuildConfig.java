package galbeto.FlipBoomToshiba;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
