package com.lanvino.common.controller.accounts_v2.core.registration.channels;

import com.lanvino.common.controller.accounts_v2.core.IAccountError;

/** An error reported by a registration channel. */
public interface IRegistrationChannelError extends IAccountError {
}
