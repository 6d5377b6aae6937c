package com.mividex.ui.utils;

public class IntegerHelper {

    /**
     * Convenience static method for rounding an integer for a given rounder.
     *
     * @param numberToRound The int number being rounded.
     * @param rounder       The number we are rounding to 10,50,100... etc
     * @return The rounded integer.
     */
    public static int RoundNumberToRounder(int numberToRound, int rounder) {
        // Rounds half up: 125 to 50 gives 2.5, then 3, so 150. A rounder of 0 returns 0.
        return Math.round((float) numberToRound / rounder) * rounder;
    }
}
