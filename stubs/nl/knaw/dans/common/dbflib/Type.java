// Stand-in for DANS dbflib (nl.knaw.dans.common.dbflib, not served by any registry): dBase III tables.
package nl.knaw.dans.common.dbflib;

/** Field types with their dBase type letters. FLOAT is read but not written in dBase III tables. */
public enum Type {
    CHARACTER('C'), NUMBER('N'), FLOAT('F'), LOGICAL('L'), DATE('D'), MEMO('M');

    final char code;

    Type(char code) {
        this.code = code;
    }

    public char getCode() {
        return code;
    }

    static Type fromCode(char c) {
        for (Type t : values()) {
            if (t.code == Character.toUpperCase(c)) {
                return t;
            }
        }
        return null;
    }
}
