/*
 * Listener that NumberPicker.setValue notifies on every call, rejected negative values included.
 */
package com.evmero.agcampo;

public interface NumberPickerValueChanged {
    public void valueChanged (NumberPicker numberPicker, Integer oldValue, Integer newValue);
}
