package com.lanvino.common.uiframework.annotations;

import com.lanvino.common.controller.settings.ESetting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A view field the screen fills by id (value or id) from its layout, or from the activity when the
 * layout lacks it. Unless col is false, the view is coloured from the fore/back colour settings;
 * ColorTransparent means "not set". inv draws the foreground in the contrast colour of the
 * background colour; fade makes the view fade in when the screen is created. tag is kept for the
 * callers that pass it; nothing reads it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Inject {
    int value() default 0;
    int id() default 0;
    boolean col() default true;
    ESetting fore() default ESetting.ColorTransparent;
    ESetting back() default ESetting.ColorTransparent;
    boolean inv() default false;
    int tag() default 0;
    boolean fade() default false;
}
