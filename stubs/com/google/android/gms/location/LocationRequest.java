// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest, written for this project: the quality of service a LocationClient asks Android's LocationManager for.
package com.google.android.gms.location;

/**
 * How often and how precisely locations are wanted.
 */
public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 3600000L;
    private long fastestInterval = 600000L;

    private LocationRequest() {
    }

    /**
     * @return a request with balanced priority, a one hour interval and a ten minute fastest
     * interval.
     */
    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * @param millis the wanted time between updates
     */
    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        // The Play services class also moves the fastest interval to a sixth of this one until
        // setFastestInterval is called. This stub leaves it at ten minutes, so setInterval(60000)
        // alone keeps a fastest interval of 600000.
        interval = millis;
        return this;
    }

    /**
     * @param millis the shortest time between updates this listener can take
     */
    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        fastestInterval = millis;
        return this;
    }

    /**
     * @param priority one of the {@code PRIORITY_*} constants
     */
    public LocationRequest setPriority(int priority) {
        switch (priority) {
            case PRIORITY_HIGH_ACCURACY:
            case PRIORITY_BALANCED_POWER_ACCURACY:
            case PRIORITY_LOW_POWER:
            case PRIORITY_NO_POWER:
                this.priority = priority;
                return this;
            default:
                throw new IllegalArgumentException("invalid quality of service: " + priority);
        }
    }

    public int getPriority() {
        return priority;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    @Override
    public String toString() {
        return "Request[priority " + priority + " requested=" + interval + "ms fastest="
                + fastestInterval + "ms]";
    }
}
