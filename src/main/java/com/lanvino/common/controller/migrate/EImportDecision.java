package com.lanvino.common.controller.migrate;

/** The user's answer to the import prompt, stored by name in ESetting.ImportDecision. */
public enum EImportDecision {
	IMPORTED,
	NOT_IMPORTED
}
