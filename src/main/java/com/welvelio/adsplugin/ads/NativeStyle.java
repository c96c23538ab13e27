package com.welvelio.adsplugin.ads;

/**
 * Layout style of a native ad. StyleNull chooses the layout by height.
 */
public enum NativeStyle {
    /**
     * The declaration order sets each style's ordinal, with StyleNull at 0.
     */
    StyleNull,
    Style1,
    Style2,
    Style3,
    Style4,
    StyleForTranslate
}
