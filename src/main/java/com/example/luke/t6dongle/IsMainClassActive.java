/*
 * Holds a single public static int, active, starting at 0.
 */
package com.example.luke.t6dongle;

class IsMainClassActive
{
    public static int active = 0;
}
