package com.lanvino.common.controller.commlog;

/**
 * A call-log record about to be created (see ICommLogCtrlEvents.createNewLog).
 */
public interface ICommLog {

	boolean validateCallLog();
}
