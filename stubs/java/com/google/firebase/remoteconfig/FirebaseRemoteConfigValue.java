// Stand-in for Firebase Remote Config's value type (not served).
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigValue {
    private final String value;

    FirebaseRemoteConfigValue(String value) {
        this.value = value == null ? "" : value;
    }

    /**
     * Only true or 1 count as true here; the real value also accepts forms such as yes and on.
     */
    public boolean asBoolean() {
        return value.equalsIgnoreCase("true") || value.equals("1");
    }

    public String asString() {
        return value;
    }

    public long asLong() {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
