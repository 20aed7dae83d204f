/*
 * Stand-in for BGABanner's BGALocalImageSize (cn.bingoogolapple:bga-banner), the largest and
 * smallest size the banner decodes its local images at. Only the constructor the app calls.
 */
package cn.bingoogolapple.bgabanner;

public class BGALocalImageSize {
    private final int maxWidth;
    private final int maxHeight;
    /**
     * Unread here, unlike the library, which decodes images within these bounds.
     */
    private final float minWidth;
    private final float minHeight;

    public BGALocalImageSize(int maxWidth, int maxHeight, float minWidth, float minHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
    }

    int getMaxWidth() {
        return maxWidth;
    }

    int getMaxHeight() {
        return maxHeight;
    }
}
