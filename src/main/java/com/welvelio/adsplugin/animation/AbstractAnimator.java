package com.welvelio.adsplugin.animation;

/**
 * Animation that an ad container carries.
 */
public abstract class AbstractAnimator {
}
