/*
 * Builds a list of title/value rows from the phone controller's call statistics text for one
 * chosen call, and tells the view through presenter events. Each update picks a call from a copy
 * of the call list: a confirmed call first, then a disconnected call, then an on-hold call, then
 * the controller's last call. It fetches that call's statistics text, splits it into lines and
 * tab-separated pairs, and fires CALL_STATS_REFRESH. In auto-refresh mode the update reposts
 * itself on mHandler every mAutoRefreshInterval milliseconds while a confirmed call exists.
 * refresh() switches to a single update, and stop() cancels whatever is pending.
 */
package com.lanvino.voip.ui.shared.callstats;

import android.os.Handler;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CallStatsPresenter extends AbstractPresenter{
	private static final String TAG = "CallStatsPresenter";
	private boolean mAutoRefresh;
    /**
     * Delay in milliseconds between auto-refresh updates. It is used only while mAutoRefresh is
     * set and a confirmed call exists.
     */
    private int mAutoRefreshInterval = 1000;
	
	/**
	 * The rows are rebuilt in place on every update. The list returned by getItems is always this
	 * same object, and its contents change before each CALL_STATS_REFRESH.
	 */
	private List<CallStatsItem> mCallStatsItems = new ArrayList<CallStatsPresenter.CallStatsItem>();
	private Handler mHandler = new Handler();
	/**
	 * Last non-empty statistics text received. It lets an empty response keep showing the previous
	 * rows.
	 */
	private String mCallStatsStr;
	/**
	 * Holds -1 when updateCallInfo found no call.
	 */
	private int mCallId;
	private boolean mCallInProgress;

	public static class CallStatsItem{
		
		public String title;
		public String value;
	}
		
	public List<CallStatsItem> getItems() {
		return mCallStatsItems;
	}
	
	public boolean getAutoRefresh() {
		return mAutoRefresh;
	}
	
	public void start(){
		
        autoRefresh();
	}
	
	public void refresh(){
		
		mAutoRefresh = false;
        firePresenterEvent(Events.AUTO_REFRESH_CHANGED);
		// Removing before posting leaves only one pending update, so switching modes never starts
		// a second self-reposting chain.
		mHandler.removeCallbacks(mUpdateStatsRunnable);
		mHandler.post(mUpdateStatsRunnable);
	}
	
	@SuppressWarnings("deprecation")
	public void autoRefresh(){
        mAutoRefresh = true;
        firePresenterEvent(Events.AUTO_REFRESH_CHANGED);

		mHandler.removeCallbacks(mUpdateStatsRunnable);
		mHandler.post(mUpdateStatsRunnable);
	}
	
	public void stop(){
		
		mHandler.removeCallbacks(mUpdateStatsRunnable);
	}
	
	private final Runnable mUpdateStatsRunnable = new Runnable() {		
		@Override 
		public void run() {
			updateStats();
		}
	};
		
	private void updateStats() {
		
		updateCallInfo();
		
		mCallStatsItems.clear();
		
		// When no call was found, mCallId is -1 and the rows stay empty for this update.
		if(mCallInProgress || (mCallId >=0)){
		
			String callStatsStr = mControllers.phone.getCallStatisticsText(mCallId);
			
			// An empty result keeps the earlier text, so the rows may come from a previous
			// response, even one for another call id.
			if (!callStatsStr.isEmpty()) {
				
				mCallStatsStr = callStatsStr;
			}
			
			parseCallStatsItems(mCallStatsStr);
		}
        firePresenterEvent(Events.CALL_STATS_REFRESH);

		// Reposting stops once no confirmed call remains, so auto-refresh ends by itself after the
		// call ends. mAutoRefresh stays true, so the view still shows auto mode.
		if (mAutoRefresh && mCallInProgress) {
			mHandler.postDelayed(mUpdateStatsRunnable, mAutoRefreshInterval);
		}
	}

	private void parseCallStatsItems(String callStatsStr) {
		
		if (TextUtils.isEmpty(callStatsStr)) {
			
			Log.e(TAG, "updateCallStatsDataList - statsString is empty");
			return;
		}

		// Each non-empty line becomes one row: the text before the first tab is the title and the
		// text after it is the value. For example, "Codec\tOpus\n\nJitter\t3 ms" gives two rows,
		// Codec/Opus and Jitter/3 ms. A line without a tab gets a null value, and any text after a
		// second tab is dropped.
		String[] statsItems = callStatsStr.split("\\n");
		
		for (String statsItem : statsItems) {
			
			if(!statsItem.isEmpty()){
				
				CallStatsItem callStatsItem = new CallStatsItem();
				
				String[] vals = statsItem.split("\\t");
				
				callStatsItem.title = vals[0];		
				callStatsItem.value = vals.length > 1 ? vals[1] : null;		
				
				mCallStatsItems.add(callStatsItem);
			}		
		}
	}
	
	private void updateCallInfo() {
		
		// Reset first so an ended call doesn't leave a stale id or in-progress flag behind.
		mCallId = -1;
		mCallInProgress = false;
		
		CallData confirmedCall = null;
		CallData disconnectedCall = null;
		CallData onHoldCall = null;
		
		List<CallData> callList = Controllers.get().phone.getCallListCopy();
		
		// The loop stops at the first confirmed call. For disconnected and on-hold calls, the last
		// such call in the list wins.
		for (CallData call : callList) {
			
			if(call.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED){
			
				confirmedCall = call;
				break;
			}
			else if(call.getCallState() == ICallStateObserver.ECallStates.STATE_DISCONNECTED){
				
				disconnectedCall = call;
			}
			else if(call.getCallState() == ICallStateObserver.ECallStates.STATE_ON_HOLD){
				
				onHoldCall = call;
			}
		}
		
		CallData call = null;
		
		if(confirmedCall != null){
			
			mCallInProgress = true;
			call = confirmedCall;
		}
		else if(disconnectedCall != null){
			
			call = disconnectedCall;
		}
		else if(onHoldCall != null){
			
			call = onHoldCall;
		}
		else {
		
			// With no call in those three states, fall back to the last call, which may be null
			// and then leaves mCallId at -1.
			call = Controllers.get().phone.getLastCall();
		}
		
		if(call != null) {
			
			mCallId = call.getCallId();
		}
	}

	public boolean isCallInProgress() {
		
		return mCallInProgress;
	}

	public enum Events implements IPresenterEventTypeEnum {
        CALL_STATS_REFRESH,
        AUTO_REFRESH_CHANGED;

        @Override
        public IPresenterEventTypeEnum getType() {
            return this;
        }
	}
}
