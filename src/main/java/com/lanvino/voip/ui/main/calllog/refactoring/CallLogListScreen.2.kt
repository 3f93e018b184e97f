/*
 * File-private constants, visible only within this file: two string keys, integer ids for context
 * menu entries, integer ids for dialogs and a phone number action picker, and a log tag.
 */
package com.lanvino.voip.ui.main.calllog.refactoring

private const val KEY_ITEM_POSITION = "KEY_ITEM_POSITION"

private const val KEY_CALL_REMINDER_MESSAGE = "KEY_CALL_REMINDER_MESSAGE"

/**
 * Each context menu id differs from the others, so a selected entry maps back to exactly one
 * action; the sequence skips 9.
 */
private const val CONTEXT_MENU_DELETE = 1

private const val CONTEXT_MENU_CALL = 2

private const val CONTEXT_MENU_ADD_CONTACT = 3

private const val CONTEXT_MENU_VIEW_CONTACT = 4

private const val CONTEXT_MENU_UPDATE_CONTACT = 5

private const val CONTEXT_MENU_DELETE_CALL_RECORD = 6

private const val CONTEXT_MENU_SEND_SMS = 7

private const val CONTEXT_MENU_SEND_IM = 8

private const val CONTEXT_MENU_VIDEO_CALL = 10

private const val CONTEXT_MENU_TRANSFER_CALL = 11

private const val CONTEXT_MENU_PREFIX_CALL = 12

private const val CONTEXT_MENU_CONFERENCE_CALL = 13

private const val CONTEXT_MENU_HOSTED_CONFERENCE_CALL = 14

/**
 * Each dialog and picker id here is distinct within the 3300 to 3308 range, so a new id must avoid
 * these values.
 */
private const val DELETE_CALL_RECORD_CONFIRM_DIALOG_ID = 3302

private const val HOSTED_CONFERENCE_CALL_CONFIRM_DIALOG_ID = 3303

private const val CONFERENCE_CALL_CONFIRM_DIALOG_ID = 3304

private const val BUDDY_DISPLAY_SCREEN_HOLDER_DIALOG_ID = 3306

private const val CONTACT_DISPLAY_SCREEN_HOLDER_DIALOG_ID = 3305
private const val CONTACT_EDIT_SCREEN_HOLDER_DIALOG_ID = 3307

private const val PHONE_NUMBER_ACTION_PICKER_ID = 3308

private const val CALL_REMINDER_DIALOG_ID = 3300

private const val TAG = "CallLogListScreen"
