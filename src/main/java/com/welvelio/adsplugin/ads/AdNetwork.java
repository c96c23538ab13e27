/*
 * Wraps an int bit mask of ad networks. Each network constant is a distinct power-of-two flag, so
 * several networks can be combined with bitwise OR and tested with AND. The shared instances each
 * wrap one flag, or the catch-all mask.
 */
package com.welvelio.adsplugin.ads;

public class AdNetwork {
    private int value = 0;

    /**
     * Integer.MAX_VALUE sets all 31 bits below the sign bit, so ANDing it with any single flag
     * gives a non-zero result.
     */
    public static final int ALL = Integer.MAX_VALUE;
    public static final int FACEBOOK = 0x01;
    public static final int ADMOB = 0x02;
    public static final int UNITY = 0x04;
    public static final int VUNGLE = 0x08;
    public static final int IRON_SOURCE = 0x10;
    public static final int BAIDU = 0x20;
    public static final int BAT_MOBI = 0x40;
    public static final int INMOBI = 0x80;
    public static final int ADCOLONY = 0x100;

    public static final AdNetwork All = new AdNetwork(ALL);
    public static final AdNetwork Facebook = new AdNetwork(FACEBOOK);
    public static final AdNetwork AdMob = new AdNetwork(ADMOB);

    public static final AdNetwork IronSource = new AdNetwork(IRON_SOURCE);
    public static final AdNetwork Baidu = new AdNetwork(BAIDU);
    public static final AdNetwork BatMobi = new AdNetwork(BAT_MOBI);
    public static final AdNetwork Vungle = new AdNetwork(VUNGLE);
    public static final AdNetwork Unity = new AdNetwork(UNITY);
    public static final AdNetwork InMobi = new AdNetwork(INMOBI);
    public static final AdNetwork AdColony = new AdNetwork(ADCOLONY);

    /**
     * Any int is accepted unchecked, so combined masks such as FACEBOOK | ADMOB (0x03) can be
     * wrapped too.
     */
    public AdNetwork(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
