/*
 * Shared constants: REQUEST_ID values identify each command to its listener, and ErrorCode holds
 * result codes. Only C_SUCCESS leads to onSuccess; every other code, including C_DUPLICATE, goes
 * through onFail.
 */
package com.miratia.peam.framework.command;

public interface RequestDefinition {

    /**
     * 각 Command들 별로 지정되는 ID값.
     */
    public enum REQUEST_ID {
        REQ_SAVE_WORK_FILE,
        REQ_GET_WORK_FILE_LIST,
        REQ_GET_WORK_FILE_DETAIL,
        REQ_DELETE_WORK_FILE,

        REQ_SAVE_FILE_AS_PICTURE,
        REQ_SAVE_ITEM_AS_PICTURE,
        REQ_ADD_TO_LIBRARY,
        REQ_GET_LIBRARY_LIST,
        REQ_DELETE_LIBRARY,

        REQ_SAVE_BITMAP_TO_FILE,
        REQ_CLEAR_TEMP_DIRECTORY,

        REQ_UNDO,
        REQ_REDO,
        REQ_RESTORE_STATE,

        REQ_CROP_RECTF,
        REQ_CROP_PATH,
        REQ_CHECK_CREATABLE_IMAGE_COUNT,
    }

    /**
     * 각 Command들의 결과 코드.
     */
    public interface ErrorCode {
        int C_ERROR = -1;
        int C_SUCCESS = 20000;
        int C_ERROR_OUT_OF_AREA = -2;
        int C_ERROR_OUT_OF_MEMORY = -3;
        int C_DUPLICATE = 20001;
    }
}
