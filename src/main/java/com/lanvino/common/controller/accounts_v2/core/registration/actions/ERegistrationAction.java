/*
 * Each constant passes itself to the handler method that matches it, so the handler knows which
 * action called it; SDK status events use StateChangeRegistrationAction instead.
 */
package com.lanvino.common.controller.accounts_v2.core.registration.actions;

/** The plain channel actions; Destroy also ends the channel's thread. */
public enum ERegistrationAction implements IRegistrationAction {
	Create,
	Register,
	Unregister,
	Delete,
	Destroy;

	@Override
	public void runOn(IRegistrationActionHandler handler) {
		switch (this) {
			case Create:
				handler.createAction(this);
				break;
			case Register:
				handler.registerAction(this);
				break;
			case Unregister:
				handler.unregisterAction(this);
				break;
			case Delete:
				handler.deleteAction(this);
				break;
			case Destroy:
				handler.destroyAction(this);
				break;
		}
	}
}
