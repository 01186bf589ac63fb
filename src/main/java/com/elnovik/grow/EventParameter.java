/*
 * An immutable name/value pair for analytics events; every factory turns its value into a string,
 * and toString gives "name,value", which shows in the verbose parameter log.
 */
package com.elnovik.grow;

public class EventParameter {
    String name;
    String value;

    private EventParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public static EventParameter from(String name, boolean value) {
        return new EventParameter(name, String.valueOf(value));
    }

    public static EventParameter from(String name, boolean value, String stringValue1, String stringValue2) {
        // Picks stringValue1 when value is true and stringValue2 when it is false, for example
        // from("Mode", true, "On", "Off") gives the value "On".
        return new EventParameter(name, value ? stringValue1 : stringValue2);
    }

    public static EventParameter from(String name, String value) {
        return new EventParameter(name, value);
    }

    public static EventParameter from(String name, int value) {
        return new EventParameter(name, String.valueOf(value));
    }

    public static EventParameter from(String name, long value) {
        return new EventParameter(name, String.valueOf(value));
    }

    @Override
    public String toString() {
        return name + "," + value;
    }
}
