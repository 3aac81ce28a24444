// Stand-in for DANS dbflib (nl.knaw.dans.common.dbflib, not served by any registry): dBase III tables.
package nl.knaw.dans.common.dbflib;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** A number, written with the field's decimal count (rounded half up). NaN and infinities are blank. */
public class NumberValue extends Value {
    public NumberValue(Number number) {
        super(number);
    }

    @Override
    String toText(Field field) {
        Number n = (Number) typedValue;
        if (n == null || Double.isNaN(n.doubleValue()) || Double.isInfinite(n.doubleValue())) {
            return "";
        }
        BigDecimal d = new BigDecimal(n.toString());
        if (field.getType() == Type.NUMBER || field.getType() == Type.FLOAT) {
            d = d.setScale(field.getDecimalCount(), RoundingMode.HALF_UP);
        }
        return d.toPlainString();
    }
}
