// Stand-in for Google AdMob's AdSize (the old com.google.ads SDK is not served here): the banner size only.
package com.google.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    public final int width;
    public final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
