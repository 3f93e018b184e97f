package com.lanvino.common.controller;

/** Observer type of the controller hub itself. */
public interface IControllerObserver extends IRealCtrlObserver {
}
