package android.app.wallpaper;

/**
 * Test classpath only: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class in its
 * method signatures, so WallpaperManager fails to load on SDK 35 without it (robolectric#11520).
 */
public final class WallpaperDescription {
}
