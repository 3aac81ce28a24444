/*
 * Checks ValidaCPF.isCPF on one number. It is accepted with or without the mask. It is rejected
 * with a wrong check digit, all digits equal, only ten digits, or a comma in place of a digit.
 */
package com.evmero.agcampo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidaCPFTest {

    @Test
    public void acceptsValidCpfWithMaskAndRejectsWrongDigitsOrRepeats() {
        assertTrue(ValidaCPF.isCPF("111.444.777-35"));
        assertTrue(ValidaCPF.isCPF("11144477735"));
        assertFalse(ValidaCPF.isCPF("111.444.777-36"));
        assertFalse(ValidaCPF.isCPF("111.111.111-11"));
        assertFalse(ValidaCPF.isCPF("1114447773"));
        assertFalse(ValidaCPF.isCPF("111.444.77,-35"));   // a slip on the phone keypad
    }
}
