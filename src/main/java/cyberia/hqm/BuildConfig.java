package cyberia.hqm;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
