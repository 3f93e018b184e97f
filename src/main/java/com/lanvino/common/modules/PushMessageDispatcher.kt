package com.lanvino.common.modules

/** Hands incoming push messages on to the controllers. */
object PushMessageDispatcher
