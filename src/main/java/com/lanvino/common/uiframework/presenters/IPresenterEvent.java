package com.lanvino.common.uiframework.presenters;

/** An event a presenter delivers to its screen: the Events constant and an optional payload. */
public interface IPresenterEvent<E extends Enum<?>, D> {
    IPresenterEventTypeEnum getType();

    D getData();
}
