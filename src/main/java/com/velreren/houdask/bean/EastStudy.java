/*
 * Central constants and shared static state: preference keys, server request templates, download
 * status and lesson type codes, and the table and column names of the local database. The build
 * methods turn those names into SQL clauses or statements, all through one reused StringBuilder.
 * init() works out DOWNLOAD_PATH from the saved preference or from external storage and saves it.
 * getExternalStorageFreeSpace() reads that path, so init() has to run before it.
 */
package com.velreren.houdask.bean;

import android.os.Environment;
import android.os.StatFs;

import com.nmbb.oplayer.preference.PreferenceUtils;

import java.io.File;

public final class EastStudy {
    /**
     * Open prefix: buildSubjectWhere and buildVersionWhere add the selected column, the FROM and
     * WHERE parts and the closing ");".
     */
    public static final String BASE_WHERE = "_id IN (SELECT DISTINCT ";
    /**
     * Complete clause, unlike BASE_WHERE: it keeps only grades that have at least one row in
     * join_table.
     */
    public static final String GRADE_WHERE = "_id IN (SELECT DISTINCT grade_id FROM join_table);";
    public static final String PREFERENCES_NAME = "eaststudy";
    public static final String SAVE_DOWNLOAD = "saveDownload";
    public static final String SAVE_PATH = "savePath";
    /**
     * 是否自动旋转
     */
    public static final String AUTO_ORIENTATION = "autoOrientation";
    /**
     * 当前播放的链接
     */
    public static final String PLAYING_URI = "playingUri";
    /**
     * 我的班级Id
     */
    public static final String MY_COURSE_ID = "MyCourseId";
    /**
     * 我的班级路径
     */
    public static final String MY_COURSE_PATH = "MyCoursePath";
    /**
     * 我的班级播放的Position
     */
    public static final String MY_COURSE_POS = "MyCoursePos";

    /**
     * 全部班级Id
     */
    public static final String ALL_COURSE_ID = "AllCourseId";
    /**
     * 全部班级路径
     */
    public static final String ALL_COURSE_PATH = "AllCoursePath";
    /**
     * 全部班级播放的Position
     */
    public static final String ALL_COURSE_POS = "AllCoursePos";

    public static final String updateUrl = "updateurl";
    public static final String url = "url";

    public static final String DOWNLOAD_CONFIRM = "downloadConfirm";
    public static final String REDIRECT_URL = "http://ask.example";

    public static final String HOST = "http://mobile-api.example";
    public static final int CONNECTION_TIMEOUT = 5000;


    
    public static final String IMEI = "1";

    public static final String tqpadsn = "hd0001";
    /**
     * 平板app--login
     */
    public static final String LOGIN_URL = "/xmlaction!loginxml.do?tqpadver=%s&tqpadmac=%s&tqpadsn=%s";

    public static final String MAIN_LOGIN_URL = "http://main-api.example/xmlaction!mainloginxml.do?tqpadsn=%s&tqpadver=%s";

    public static final String advxml = "/xmlaction!advxml.do?tqpadsn=%s";
    /**
     * 发送问题
     */
    public static final String questionxml = "/xmlaction!questionxml.do?tqpadsn=%s&ajax=yes&tqpadmac=%s&content=%s&mobile_qid=%s";
    /**
     * 回答
     */
    public static final String answerxml = "/xmlaction!answerxml.do?tqpadsn=%s&tqpadmac=%s&mobile_qid=%s";

    public static final String REDUCECNT_URL = "http://mobile-api.example/xmlaction!ReduceCnt.do?lid=%s&uid=%s&sid=%s";

    /**
     * 下载链接检测
     */
    public static final String UPGRADE_URL_FORMAT = "/xmlaction!sourcexml.do?tqpadsn=%s&tqpadmac=%s&tqpadsr=%s&courseid=%d&lessonid=%d";
    /**
     * 公告
     */
    public static String bulletinUrl = "/xmlaction!noticexml.do?tqpadsn=" + tqpadsn;

    /**
     * 对话聊天
     */
    public static final String CHAT_UPLOAD_URL = "/xmlaction!questionxml.do?tqpadsn=%s&tqpadmac=%s&content=%s&mobile_qid=%s";


    /**
     * 注册
     */
    public static final String REG_URL = "http://mobile-api.example/xmlaction!registerxml.do?tqpadsn=%s&tqpadmac=%s&mobile=%s";

    public static final String version = "1.1.0";

    public static final String demoxml = "http://mobile-api.example/xmlaction!demoxml.do?tqpadsn=%s";


    /**
     * Download states are the integers 0 to 4.
     */
    public static final int STATUS_FAILED = 0;
    public static final int STATUS_PAUSED = 1;
    public static final int STATUS_PENDING = 2;
    public static final int STATUS_RUNNING = 3;
    public static final int STATUS_SUCCESSFUL = 4;

    public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";

    /**
     * Upgrade.UPGRADE_STATEMENT filters on lesson.type=1, which is LESSON_TYPE_HTML.
     */
    public static final int LESSON_TYPE_MP4 = 0;
    public static final int LESSON_TYPE_HTML = 1;

    /**
     * Folder name that init() appends under the storage root.
     */
    public static final String DOWNLOAD_DIRECTOTY = "eastdownloads";
    /**
     * Null until init() assigns it. getExternalStorageFreeSpace() reads it.
     */
    public static String DOWNLOAD_PATH;
    public static String STORAGE_PATH;

    public static String APK_WEB_PATH = "/houda/MEStudy.apk";

    public static int PLAYING_LESSON_ID = 0;
    // 是否更新
    public static boolean ISUPDATE = false;

    public static boolean ISDEMO = false;

    public static String ASK_TITLE = "";
    public static String ASK_TEACHER = "";

    public static String APK_NAME = "MEStudy.apk";
    public static String IS_SDCARD_TAG = "SdCardSetting";
    public static String SAVEPTAH_TAG = "SavePathSetting";

    /**
     * Starting value only: init() overwrites it with DOWNLOAD_PATH.
     */
    public static String ImagePath = "/mnt/sdcard/hdedudown";

    public static final String CONNECTIVITY_SERVICE = "connectivity";

    /**
     * 登录hdapp
     */
    public static final String LOGIN = "http://portal.example/xmlaction!checkhdapp.do?username=%s&password=%s";


    public static final int maxThreadCount = 5;


    /**
     * The index constants match positions in COLUMNS: _id is 0 and name is 1. Reordering COLUMNS
     * means updating the indexes too.
     */
    public interface BaseColumns {
        int COLUMN_ID_INDEX = 0;
        int COLUMN_NAME_INDEX = 1;
        String COLUMN_ID = "_id";
        String COLUMN_NAME = "name";
        String COLUMN_SORT_ORDER = "sort_order";
        String DEFAULT_SORT_ORDER = COLUMN_SORT_ORDER + " ASC";
        String[] COLUMNS = {COLUMN_ID, COLUMN_NAME};
    }

    /**
     * COLUMNS here hides BaseColumns.COLUMNS. Indexes 2 to 6 follow this array's order, so the
     * array and the indexes must change together.
     */
    public interface Lesson extends BaseColumns {
        String TABLE_NAME = "lesson";
        int COLUMN_URL_INDEX = 2;
        int COLUMN_TYPE_INDEX = 3;
        int COLUMN_STATUS_INDEX = 4;
        int COLUMN_SORT_ORDER_INDEX = 5;
        int COLUMN_COURSE_ID_INDEX = 6;
        String COLUMN_URL = "url";
        String COLUMN_TYPE = "type";
        String COLUMN_STATUS = "status";
        String COLUMN_COURSE_ID = "course_id";
        String[] COLUMNS = {COLUMN_ID, COLUMN_NAME, COLUMN_URL, COLUMN_TYPE, COLUMN_STATUS, COLUMN_SORT_ORDER,
                COLUMN_COURSE_ID};
    }

    /**
     * join_id points at join_table._id. buildCourseWhere and buildMyCourseWhere join on it.
     */
    public interface Course extends BaseColumns {
        String TABLE_NAME = "course";
        String COLUMN_JOIN_ID = "join_id";
    }

    /**
     * Each row links a grade, a subject and a version. It does not extend BaseColumns, so it has
     * no name or sort_order constants.
     */
    public interface Join {
        String TABLE_NAME = "join_table";
        String COLUMN_ID = "_id";
        String COLUMN_GRADE_ID = "grade_id";
        String COLUMN_SUBJECT_ID = "subject_id";
        String COLUMN_VERSION_ID = "version_id";
    }

    public interface Grade extends BaseColumns {
        String TABLE_NAME = "grade";
    }

    public interface Subject extends BaseColumns {
        String TABLE_NAME = "subject";
    }

    public interface Version extends BaseColumns {
        String TABLE_NAME = "version";
    }

    public interface Downloaded {
        String TABLE_NAME = "downloaded";
        String COLUMN_ID = "_id";
    }

    /**
     * Every build method resets this builder to length 0 before appending. Each result comes from
     * toString(), so a later call does not change a string returned earlier.
     */
    private static final StringBuilder where = new StringBuilder();

    /**
     * For gradeId 3 this gives "_id IN (SELECT DISTINCT subject_id FROM join_table WHERE
     * grade_id=3);".
     */
    public static String buildSubjectWhere(long gradeId) {
        where.setLength(0);
        return where.append(BASE_WHERE)
                .append(EastStudy.Join.COLUMN_SUBJECT_ID)
                .append(" FROM ")
                .append(EastStudy.Join.TABLE_NAME)
                .append(" WHERE ")
                .append(EastStudy.Join.COLUMN_GRADE_ID)
                .append('=')
                .append(gradeId)
                .append(");")
                .toString();
    }

    /**
     * For gradeId 3 and subjectId 7: "_id IN (SELECT DISTINCT version_id FROM join_table WHERE
     * grade_id=3 AND subject_id=7);".
     */
    public static String buildVersionWhere(long gradeId, long subjectId) {
        where.setLength(0);
        return where.append(BASE_WHERE)
                .append(EastStudy.Join.COLUMN_VERSION_ID)
                .append(" FROM ")
                .append(EastStudy.Join.TABLE_NAME)
                .append(" WHERE ")
                .append(EastStudy.Join.COLUMN_GRADE_ID)
                .append('=').append(gradeId)
                .append(" AND ").append(EastStudy.Join.COLUMN_SUBJECT_ID)
                .append('=').append(subjectId)
                .append(");")
                .toString();
    }

    /**
     * Filters courses by join_id, not _id. For 3 and 7: "join_id IN (SELECT DISTINCT _id FROM
     * join_table WHERE grade_id=3 AND subject_id=7);".
     */
    public static String buildCourseWhere(long gradeId, long subjectId) {
        where.setLength(0);
        return where.append(EastStudy.Course.COLUMN_JOIN_ID)
                .append(" IN (SELECT DISTINCT ")
                .append(EastStudy.Join.COLUMN_ID)
                .append(" FROM ")
                .append(EastStudy.Join.TABLE_NAME)
                .append(" WHERE ")
                .append(EastStudy.Join.COLUMN_GRADE_ID)
                .append('=').append(gradeId)
                .append(" AND ").append(EastStudy.Join.COLUMN_SUBJECT_ID)
                .append('=').append(subjectId)
                .append(");")
                .toString();
    }

    /**
     * Returns a whole SELECT statement, not a WHERE clause. It chains lesson to course to
     * join_table to grade through implicit inner joins, so only grades with at least one lesson
     * appear. DISTINCT collapses the repeats caused by several lessons under one grade. The
     * doubled spaces do no harm in SQL.
     */
    public static String buildMyCourseWhere() {
        where.setLength(0);
        return where.append("SELECT DISTINCT ")
                .append("g.")
                .append(EastStudy.Grade.COLUMN_ID)
                .append(",")
                .append("g.")
                .append(EastStudy.Grade.COLUMN_NAME)
                .append(" FROM ")
                .append(EastStudy.Lesson.TABLE_NAME)
                .append(" l")
                .append(",")
                .append(EastStudy.Course.TABLE_NAME)
                .append(" c")
                .append(",")
                .append(EastStudy.Join.TABLE_NAME)
                .append(" j")
                .append(",")
                .append(EastStudy.Grade.TABLE_NAME)
                .append(" g ")
                .append(" where ")
                .append(" l.")
                .append(EastStudy.Lesson.COLUMN_COURSE_ID)
                .append('=').append("c.")
                .append(EastStudy.Course.COLUMN_ID)
                .append(" and ")
                .append(" c.")
                .append(EastStudy.Course.COLUMN_JOIN_ID)
                .append('=').append("j.")
                .append(EastStudy.Join.COLUMN_ID)
                .append(" and ")
                .append(" j.")
                .append(EastStudy.Join.COLUMN_GRADE_ID)
                .append('=').append("g.")
                .append(EastStudy.Grade.COLUMN_ID)
                .toString();
    }

    /**
     * For courseId 12 this gives "course_id=12".
     */
    public static String buildLessonWhere(long courseId) {
        where.setLength(0);
        return where.append(EastStudy.Lesson.COLUMN_COURSE_ID).append('=').append(courseId).toString();
    }

    /**
     * Free bytes equal available blocks times block size. The cast to long comes before the
     * multiply: 1,000,000 blocks × 4096 is 4,096,000,000, which would overflow int.
     */
    public static final synchronized long getExternalStorageFreeSpace() {
        final StatFs stats = new StatFs(DOWNLOAD_PATH);
        return (long) stats.getAvailableBlocks() * stats.getBlockSize();
    }

    public static void init(){
        // "default" is the fallback used when no path has been saved.
        String strPerSavePath = PreferenceUtils.getString(SAVEPTAH_TAG, "default");
        // A saved path is taken as it is. This branch neither checks nor creates the directory.
        if (strPerSavePath != "default")
            DOWNLOAD_PATH = strPerSavePath;
        else {
            // Uses "/mnt/sdcard" when external storage is not mounted.
            STORAGE_PATH = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? Environment.getExternalStorageDirectory().getPath() : "/mnt/sdcard";
            DOWNLOAD_PATH = new StringBuilder(STORAGE_PATH).append(File.separator)
                    .append(EastStudy.DOWNLOAD_DIRECTOTY).toString();

            // mkdir() creates only the last folder, so the storage root has to exist already.
            File mediaStorageDir = new File(DOWNLOAD_PATH);
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdir();
            }


            // Saving the path sends the next init() call down the first branch.
            PreferenceUtils.put(SAVEPTAH_TAG, DOWNLOAD_PATH);
        }
        // Runs after both branches, so ImagePath always ends up equal to DOWNLOAD_PATH.
        EastStudy.ImagePath = DOWNLOAD_PATH;

    }




}
