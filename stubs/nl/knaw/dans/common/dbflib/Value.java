// Stand-in for DANS dbflib (nl.knaw.dans.common.dbflib, not served by any registry): dBase III tables.
package nl.knaw.dans.common.dbflib;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * A field value. typedValue is the Java value (Number or String); it is the only serialized state,
 * so a Record written out by Jackson reads {"valueMap": {"name": {"typedValue": ...}}}.
 */
public abstract class Value {
    protected final Object typedValue;

    protected Value(Object typedValue) {
        this.typedValue = typedValue;
    }

    public Object getTypedValue() {
        return typedValue;
    }

    /** The value as its text in the file, before padding. */
    abstract String toText(Field field);

    /** The field's bytes: text right-aligned for NUMBER and FLOAT, left-aligned otherwise, space-padded. */
    byte[] toRaw(Field field, String charsetName) throws ValueTooLargeException {
        byte[] text;
        try {
            text = toText(field).getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
        if (text.length > field.getLength()) {
            throw new ValueTooLargeException("Value '" + typedValue + "' does not fit in field " + field);
        }
        byte[] raw = new byte[field.getLength()];
        Arrays.fill(raw, (byte) ' ');
        boolean right = field.getType() == Type.NUMBER || field.getType() == Type.FLOAT;
        System.arraycopy(text, 0, raw, right ? raw.length - text.length : 0, text.length);
        return raw;
    }

    @Override
    public String toString() {
        return String.valueOf(typedValue);
    }
}
