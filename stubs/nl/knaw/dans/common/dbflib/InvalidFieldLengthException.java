// Stand-in for DANS dbflib (nl.knaw.dans.common.dbflib, not served by any registry): dBase III tables.
package nl.knaw.dans.common.dbflib;

/** A field's length or decimal count that the table version does not allow. */
public class InvalidFieldLengthException extends DbfLibException {
    public InvalidFieldLengthException(String message) {
        super(message);
    }
}
