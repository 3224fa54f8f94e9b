package com.talrorel;

/**
 * Marks a class that shows the product's symbols: the emulator windows.
 */
public interface Symbols {
}
