// Stand-in for DANS dbflib (nl.knaw.dans.common.dbflib, not served by any registry): dBase III tables.
package nl.knaw.dans.common.dbflib;

/** A field type that the table version does not allow. */
public class InvalidFieldTypeException extends DbfLibException {
    public InvalidFieldTypeException(String message) {
        super(message);
    }
}
