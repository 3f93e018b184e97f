package com.lanvino.common.controller.contacts.genband;

import com.lanvino.common.controller.IRealCtrlObserver;

/** Observer of the Genband friends controller. */
public interface IGenbandContactCtrlObserver extends IRealCtrlObserver {
}
