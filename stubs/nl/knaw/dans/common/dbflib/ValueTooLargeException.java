// Stand-in for DANS dbflib (nl.knaw.dans.common.dbflib, not served by any registry): dBase III tables.
package nl.knaw.dans.common.dbflib;

/** A value that does not fit in its field. */
public class ValueTooLargeException extends DbfLibException {
    public ValueTooLargeException(String message) {
        super(message);
    }
}
