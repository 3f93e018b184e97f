package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;

import java.lang.ref.WeakReference;

/**
 * A remote-debug command: a pattern the whole command line must match, and what it does. The
 * matched line, split at white space, is in {@link #mCommandToExecute}.
 */
public abstract class RemoteDebugCommand {

	protected final String LOG_TAG = getClass().getSimpleName();

	protected String mPattern;
	protected String[] mCommandToExecute;
	protected final IController mController;
	protected final WeakReference<Context> mContextRef;
	protected final IRemoteDebugCtrlActions mRemoteDebugController;

	public RemoteDebugCommand(@NonNull IController controller, @NonNull Context context,
							  @NonNull IRemoteDebugCtrlActions remoteDebugController) {
		mController = controller;
		mContextRef = new WeakReference<>(context);
		mRemoteDebugController = remoteDebugController;
		providePattern();
	}

	/** Sets {@link #mPattern}. */
	protected abstract void providePattern();

	public abstract void execute() throws RemoteDebugException;

	/** True, with the line kept for {@link #execute()}, when the whole line matches the pattern. */
	public boolean matches(@NonNull String commandLine) {
		String line = commandLine.trim();
		if (!line.matches(mPattern)) {
			return false;
		}
		mCommandToExecute = line.split("\\s+");
		return true;
	}
}
