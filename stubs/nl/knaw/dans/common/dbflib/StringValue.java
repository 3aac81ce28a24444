// Stand-in for DANS dbflib (nl.knaw.dans.common.dbflib, not served by any registry): dBase III tables.
package nl.knaw.dans.common.dbflib;

/** A text value. Values read from LOGICAL, DATE and MEMO fields are kept as their trimmed text too. */
public class StringValue extends Value {
    public StringValue(String text) {
        super(text);
    }

    @Override
    String toText(Field field) {
        return typedValue == null ? "" : (String) typedValue;
    }
}
