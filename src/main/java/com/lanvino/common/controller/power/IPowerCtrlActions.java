package com.lanvino.common.controller.power;

/** Actions of the power controller. */
public interface IPowerCtrlActions {
}
