// Stand-in for DANS dbflib (nl.knaw.dans.common.dbflib, not served by any registry): dBase III tables.
package nl.knaw.dans.common.dbflib;

/** A column of a table: name (1 to 10 ASCII characters), type, width in bytes and decimal count. */
public class Field {
    private final String name;
    private final Type type;
    private final int length;
    private final int decimalCount;

    public Field(String name, Type type, int length, int decimalCount) {
        if (name == null || name.isEmpty() || name.length() > 10 || !name.matches("\\p{ASCII}+")) {
            throw new IllegalArgumentException("Field name must be 1 to 10 ASCII characters: " + name);
        }
        if (type == null) {
            throw new IllegalArgumentException("Field type is null");
        }
        this.name = name;
        this.type = type;
        this.length = length;
        this.decimalCount = decimalCount;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public int getLength() {
        return length;
    }

    public int getDecimalCount() {
        return decimalCount;
    }

    @Override
    public String toString() {
        return name + " " + type.code + "(" + length + "," + decimalCount + ")";
    }
}
