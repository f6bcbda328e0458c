/*
 * SQL for reading the highest stored ids, plus column descriptions that pair a database column
 * with a Nodes attribute name and a value type. The descriptions are grouped into arrays per
 * table. The three shared ColumnInfo instances come from EastStudy column names and Nodes
 * attributes, which here are the same strings.
 */
package com.velreren.houdask.bean;

public final class Upgrade {
    /**
     * Returns two rows in a fixed order: the highest course _id, then the highest _id among
     * lessons of type 1 (LESSON_TYPE_HTML). UNION ALL keeps both rows even when they are equal.
     * MAX over no rows yields NULL.
     */
    public static final String UPGRADE_STATEMENT =
            "SELECT MAX(_id) FROM course " +
                    " UNION ALL " +
                    "SELECT MAX( _id ) FROM lesson " +
                    " where lesson.type=1";

    /**
     * Highest chat _id among rows whose type is 1.
     */
    public static final String CHAT_MY_MAX_ID = "SELECT MAX(_id) FROM chat where type=1";

    /**
     * One instance is shared by every array that lists the id column.
     */
    private static final Upgrade.ColumnInfo COLUMN_INFO_ID =
             new Upgrade.ColumnInfo(EastStudy.BaseColumns.COLUMN_ID,
            Nodes.ATTRIB_ID, Upgrade.ColumnInfo.VALUE_TYPE_INTEGER);
    private static final Upgrade.ColumnInfo COLUMN_INFO_NAME =
            new Upgrade.ColumnInfo(EastStudy.BaseColumns.COLUMN_NAME,
            Nodes.ATTRIB_NAME, Upgrade.ColumnInfo.VALUE_TYPE_STRING);
    private static final Upgrade.ColumnInfo COLUMN_INFO_SORT =
            new Upgrade.ColumnInfo(EastStudy.BaseColumns.COLUMN_SORT_ORDER,
            Nodes.ATTRIB_SORT_ORDER, Upgrade.ColumnInfo.VALUE_TYPE_INTEGER);

    public static final Upgrade.ColumnInfo[] BASE_COLUMNS_INFO = {
            COLUMN_INFO_ID,
            COLUMN_INFO_NAME,
            COLUMN_INFO_SORT,
    };

    /**
     * Only the id column.
     */
    public static final Upgrade.ColumnInfo[] JOIN_COLUMNS_INFO = {
            COLUMN_INFO_ID,
    };



    /**
     * Same three columns as BASE_COLUMNS_INFO, kept in a separate array.
     */
    public static final Upgrade.ColumnInfo[] COURSE_COLUMNS_INFO = {
            COLUMN_INFO_ID,
            COLUMN_INFO_NAME,
            COLUMN_INFO_SORT,
    };

    private Upgrade() {
    }

    /**
     * Immutable triple. valueType is expected to be VALUE_TYPE_STRING or VALUE_TYPE_INTEGER, but
     * the constructor does not check it.
     */
    public static final class ColumnInfo {

        public static final int VALUE_TYPE_STRING = 0;

        public static final int VALUE_TYPE_INTEGER = 1;

        public final String columnName;

        public final String attribName;

        public final int valueType;

        public ColumnInfo(String columnName, String attribName, int valueType) {
            this.valueType = valueType;
            this.columnName = columnName;
            this.attribName = attribName;
        }

    }

    /**
     * ATTRIB_ID, ATTRIB_NAME, ATTRIB_SORT_ORDER, ATTRIB_URL, ATTRIB_TYPE and ATTRIB_COURSE_ID hold
     * the same strings as the matching EastStudy column names.
     */
    public interface Nodes {

        String COURSE_NODE = "course";
        String LESSON_NODE = "lesson";
        String BULLETIN_NODE = "bulletin";

        String ATTRIB_ID = "_id";
        String ATTRIB_NAME = "name";
        String ATTRIB_URL = "url";
        String ATTRIB_TYPE = "type";
        String ATTRIB_COURSE_ID = "course_id";
        String ATTRIB_SORT_ORDER = "sort_order";

        String ATTRIB_TITLE = "title";
        String ATTRIB_DATE = "date";

    }

}
