// The host's part: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class, which
// android-all for Android 15 lacks, so WallpaperManager can't load without it. Nothing uses it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
