package app.ad.preload;

/**
 * Ad placements whose unit id SplashAdManager gives by ordinal.
 */
public enum AdSlot {
    /**
     * Order matters: the ordinal indexes SplashAdManager's unit id array, so new slots go at the
     * end.
     */
    Native_Theme_Apply
}
