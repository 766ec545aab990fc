package reco.frame.remote;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
