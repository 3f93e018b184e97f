package com.lanvino.common.controller;

/** Base of every controller observer interface. */
public interface IRealCtrlObserver {
}
