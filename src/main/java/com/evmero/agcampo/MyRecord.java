package com.evmero.agcampo;

import java.util.HashMap;

/**
 * The values of one DBF record by field name: numbers as Float, everything else as String (see
 * MyRecordDeserializer).
 */
public class MyRecord {
    public HashMap<String, Object> valueMap;

    public MyRecord() {
        this(new HashMap<String, Object>());
    }

    public MyRecord(HashMap<String, Object> valueMap) {
        this.valueMap = valueMap;
    }
}
