package com.google.android.gms.ads.reward;

/** Stand-in for Google Mobile Ads' reward: the project reads nothing of it. */
public class RewardItem {
}
