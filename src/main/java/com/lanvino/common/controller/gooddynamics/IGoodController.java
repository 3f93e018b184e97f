package com.lanvino.common.controller.gooddynamics;

/** Actions of the Good Dynamics controller. */
public interface IGoodController {
}
