package com.lanvino.common.controller.ssm;

/** Actions of the SSM controller. */
public interface ISsmController {
}
