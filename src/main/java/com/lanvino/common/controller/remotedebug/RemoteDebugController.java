/*
 * Runs a remote-debug session. openSession stores the writer and marks the link CONNECTED;
 * executeCommand passes each line to the first matching command, whose replies go back through
 * sendResponse on that writer; closeSession closes it and marks the link DISCONNECTED. Opening and
 * closing both report the new status to the observers. A single static instance is created,
 * replaced and destroyed through the synchronized static methods.
 */
package com.lanvino.common.controller.remotedebug;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.R;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.remotedebug.command.CallCommand;
import com.lanvino.common.controller.remotedebug.command.RemoteDebugCommand;
import com.lanvino.common.util.Log;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Remote debugging (help desk assistant): a client session sends command lines, which run the
 * matching {@link RemoteDebugCommand}; responses go back over the session. Status changes go to
 * the observers (the remote-debug notification among them). One instance, made by the Controller.
 */
public class RemoteDebugController extends RCtrlBase<IRemoteDebugCtrlObserver, IRemoteDebugCtrlActions>
		implements IRemoteDebugCtrlActions {

	private static final String TAG = "RemoteDebugController";

	/**
	 * Read and written only inside the class-locked static methods.
	 */
	private static RemoteDebugController sInstance;

	/**
	 * Null while no client is connected; sendResponse then throws.
	 */
	@Nullable
	private Writer mSession;
	private List<RemoteDebugCommand> mCommands;
	private EHdaConnectionStatus mStatus = EHdaConnectionStatus.DISCONNECTED;

	public RemoteDebugController(@NonNull Context context) {
		super(context);
	}

	public static synchronized void createInstance(@NonNull Context context, @NonNull IController controller) {
		// Any earlier instance is closed and destroyed first, so only one is live.
		destroyInstance();
		sInstance = new RemoteDebugController(context);
		// Started with the given controller so getCommands can reach the SIP stack manager through
		// getController.
		sInstance.onStartCtrl(controller);
	}

	public static synchronized RemoteDebugController getInstance() {
		return sInstance;
	}

	public static synchronized void destroyInstance() {
		if (sInstance != null) {
			// The session is closed before the controller is destroyed, so observers still receive
			// the disconnected status.
			sInstance.closeSession();
			sInstance.onDestroyCtrl();
			sInstance = null;
		}
	}

	@Override
	public IRemoteDebugCtrlActions getEvents() {
		return this;
	}

	public EHdaConnectionStatus getStatus() {
		return mStatus;
	}

	@Override
	public synchronized void openSession(@NonNull Writer out) {
		mSession = out;
		mStatus = EHdaConnectionStatus.CONNECTED;
		statusChanged(new RemoteDebugStatusMessage(getContext(), getContext().getString(R.string.tRemoteDebugIsConnected),
				RemoteDebugStatusMessage.ECategory.REMOTE_DEBUG, RemoteDebugStatusMessage.EType.INFO, true), mStatus);
	}

	@Override
	public synchronized void closeSession() {
		// Without a session this returns early, so observers never get a second disconnected
		// status.
		if (mSession == null) {
			return;
		}
		try {
			// A failed close is only logged; the session is still cleared and the status reported.
			mSession.close();
		} catch (IOException e) {
			Log.w(TAG, "closeSession: " + e.getMessage());
		}
		mSession = null;
		mStatus = EHdaConnectionStatus.DISCONNECTED;
		statusChanged(new RemoteDebugStatusMessage(getContext(), "Remote debug disconnected",
				RemoteDebugStatusMessage.ECategory.REMOTE_DEBUG, RemoteDebugStatusMessage.EType.INFO, false), mStatus);
	}

	@Override
	public void executeCommand(@NonNull String commandLine) {
		Log.d(TAG, "executeCommand: " + commandLine);
		try {
			// The first matching command wins, so list order decides between overlapping matches.
			for (RemoteDebugCommand command : getCommands()) {
				if (command.matches(commandLine)) {
					command.execute();
					return;
				}
			}
			// With no open session sendError throws too; that is caught below and only logged.
			sendError("Unknown command: " + commandLine.trim() + "\n");
		} catch (RemoteDebugException e) {
			Log.e(TAG, "executeCommand: " + commandLine, e);
		}
	}

	/**
	 * Built on the first command so the controller and stack manager are available by then.
	 */
	private synchronized List<RemoteDebugCommand> getCommands() {
		if (mCommands == null) {
			IController controller = getController();
			mCommands = new ArrayList<>();
			mCommands.add(new CallCommand(controller.getSipStackManager(), controller, getContext(), this));
		}
		return mCommands;
	}

	@Override
	public synchronized void sendResponse(String response) throws RemoteDebugException {
		if (mSession == null) {
			throw new RemoteDebugException("No remote debug session");
		}
		try {
			mSession.write(response);
			// Flushed after each write so the client receives every reply at once.
			mSession.flush();
		} catch (IOException e) {
			throw new RemoteDebugException("Sending failed", e);
		}
	}

	@Override
	public void sendResponseNewThread(String response) throws RemoteDebugException {
		if (mSession == null) {
			throw new RemoteDebugException("No remote debug session");
		}
		// The one-element array carries the exception out of the lambda; join makes the write
		// visible to this thread.
		final RemoteDebugException[] failure = new RemoteDebugException[1];
		Thread sender = new Thread(() -> {
			try {
				sendResponse(response);
			} catch (RemoteDebugException e) {
				Log.e(TAG, "sendResponseNewThread", e);
				failure[0] = e;
			}
		}, TAG);
		sender.start();
		try {
			sender.join();
		} catch (InterruptedException e) {
			// The interrupt flag is restored before the interruption is reported as a
			// RemoteDebugException.
			Thread.currentThread().interrupt();
			throw new RemoteDebugException("Interrupted", e);
		}
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	@Override
	public void sendError(String error) throws RemoteDebugException {
		// Replies are prefixed with "Error: ", e.g. "Error: Unknown command: foo".
		sendResponse("Error: " + error);
	}

	@Override
	public void statusChanged(RemoteDebugStatusMessage statusMessage, EHdaConnectionStatus status) {
		Log.d(TAG, "statusChanged: " + statusMessage + " " + status);
		notifyObserver(observer -> observer.onStatusChanged(statusMessage, status));
	}
}
