package app.util;

/**
 * Holds the store page prefix to which an app package id is appended.
 */
public class PlayStoreLinks {
    public static String marketUrl = "https://market.android.com/details?id=";
}
