// Stand-in for DANS dbflib (nl.knaw.dans.common.dbflib, not served by any registry): dBase III tables.
package nl.knaw.dans.common.dbflib;

/** Any dbflib failure other than plain I/O: bad field definitions, values, or table files. */
public class DbfLibException extends Exception {
    public DbfLibException(String message) {
        super(message);
    }
}
