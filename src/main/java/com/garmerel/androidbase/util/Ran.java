package com.garmerel.androidbase.util;

import java.util.Random;

public class Ran {

    private static final Random random = new Random();

    /**
     * A random int from 1 to Integer.MAX_VALUE, used as a task id and as a request code.
     */
    public static int ranInt() {
        return random.nextInt(Integer.MAX_VALUE) + 1;
    }
}
