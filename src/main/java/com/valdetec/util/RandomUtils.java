package com.valdetec.util;

public class RandomUtils {

    /**
     *
     * @param percentage A value of 0-100 to determine if the method should return true.
     * @return true if a random event is triggered.
     */
    public static boolean randomEvent(int percentage) {
        boolean result = true;

        // Zero or below never fires; 100 or more always fires.
        if (percentage <= 0) {
            result = false;
        }
        else if (percentage < 100) {
            // Takes a non-negative long and keeps its last two digits, 0-99; it fires when that is
            // below percentage, so 30 fires on 0-29.
            long random = Math.abs((long) Math.floor(Math.random() * System.currentTimeMillis()));

            if (random % 100 >= percentage) {
                result = false;
            }
        }

        return result;
    }

    /**
     *
     * @param percentage A value of 0-100 to determine if the method should return true.
     * @return true if a random event is triggered.
     */
    public static boolean randomEvent(double percentage) {
        boolean result = true;

        if (percentage <= 0) {
            result = false;
        }
        else if (percentage >= 100) {
            // always triggered
        }
        else {
            // seed lies in [0, 100), so 12.5 fires about one time in eight.
            double seed = Math.random() * 100;

            if (!(seed < percentage)) {
                result = false;
            }
        }

        return result;
    }

}
