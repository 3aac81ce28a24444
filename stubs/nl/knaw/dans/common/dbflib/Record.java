// Stand-in for DANS dbflib (nl.knaw.dans.common.dbflib, not served by any registry): dBase III tables.
package nl.knaw.dans.common.dbflib;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** One row: values by field name. A field without a value is written as blanks. */
public class Record {
    private final Map<String, Value> valueMap;
    // Charset of the table it was read from (transient: not part of the serialized form).
    transient String charsetName = "UTF-8";

    public Record(Map<String, Value> values) {
        valueMap = new HashMap<String, Value>(values);
    }

    public Value getValue(Field field) {
        return valueMap.get(field.getName());
    }

    /** The bytes this record holds or would hold in the file for that field. */
    public byte[] getRawValue(Field field) throws ValueTooLargeException {
        Value value = valueMap.get(field.getName());
        if (value == null) {
            byte[] blank = new byte[field.getLength()];
            Arrays.fill(blank, (byte) ' ');
            return blank;
        }
        return value.toRaw(field, charsetName);
    }
}
