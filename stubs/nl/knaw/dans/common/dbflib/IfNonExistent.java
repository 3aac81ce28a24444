// Stand-in for DANS dbflib (nl.knaw.dans.common.dbflib, not served by any registry): dBase III tables.
package nl.knaw.dans.common.dbflib;

/** What Table.open does when the file is missing: fail with an IOException, or create it. */
public enum IfNonExistent {
    ERROR, CREATE
}
