package com.talrorel;

/**
 * Marks a session whose waits are given in seconds and milliseconds.
 */
public interface Seconds {
}
