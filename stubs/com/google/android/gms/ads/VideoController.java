package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' video controller: the stand-in's native ads have no video. */
public class VideoController {
    public boolean hasVideoContent() {
        return false;
    }
}
