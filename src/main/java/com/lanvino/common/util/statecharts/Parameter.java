package com.lanvino.common.util.statecharts;

/** Data handed along with an event to guards and actions. */
public class Parameter {
}
