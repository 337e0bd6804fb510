/*
 * Stand-in for Amazon in-app purchasing v1's Offset, which no registry serves: where a purchase
 * updates request starts in the user's receipt history (BEGINNING, or the offset a response gave).
 */
package com.amazon.inapp.purchasing;

public class Offset {
    public static final Offset BEGINNING = new Offset("BEGINNING");

    private final String value;

    private Offset(String value) {
        this.value = value;
    }

    public static Offset fromString(String value) {
        return BEGINNING.value.equals(value) ? BEGINNING : new Offset(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
