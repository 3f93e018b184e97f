package com.lanvino.common.controller.callmanagement;

/** A call-management page the web view shows. */
public class CallManagementItem {
}
