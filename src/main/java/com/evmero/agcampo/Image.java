/*
 * Names an image table's columns, its composite index and the two integer status codes, all kept
 * as constants.
 */
package com.evmero.agcampo;

public class Image {

    public static final String ID = "id";
    public static final String SUBJECT_ID = "subject_id";
    public static final String SIZE = "size";
    public static final String TYPE = "type";
    public static final String STATUS = "status";
    public static final String DATE = "date";
    public static final String FIELD_TYPE = "field";
    public static final String GROUP_TYPE = "group";
    public static final String CLOUD_TYPE = "clouds";
    /**
     * The index leads with subject_id, then status, so queries filtering by subject, or by subject
     * and status, can use it.
     */
    public static final String CREATE_INDEX_1 = "create index subjectIdAndStatus on image(subject_id, status);";
    public static final String SUBJECT_ID_STATUS = "subjectIdAndStatus";

    public static final int UPDATED = 1;
    public static final int NEED_UPDATE = 0;
}
