// Stand-in for the legacy AdMob SDK (com.google.ads), an ad service that no registry here serves.
package com.google.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
