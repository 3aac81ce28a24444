/*
 * Declares one no-argument share operation that implementing classes must supply.
 */
package com.evmero.agcampo;

public interface IBtShare {
    public void share();
}
