package com.lanvino.common.controller.ssm;

/** One update the SSM controller hands to its observers. */
public class SsmUpdate {
}
