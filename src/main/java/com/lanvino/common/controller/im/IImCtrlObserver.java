package com.lanvino.common.controller.im;

import com.lanvino.common.controller.IRealCtrlObserver;

/** Observer of the IM controller; IM data changes reach observers through IImData. */
public interface IImCtrlObserver extends IRealCtrlObserver {
}
