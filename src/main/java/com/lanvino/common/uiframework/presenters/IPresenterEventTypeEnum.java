package com.lanvino.common.uiframework.presenters;

/** Implemented by each presenter's Events enum; getType() returns the constant itself. */
public interface IPresenterEventTypeEnum {
    IPresenterEventTypeEnum getType();
}
