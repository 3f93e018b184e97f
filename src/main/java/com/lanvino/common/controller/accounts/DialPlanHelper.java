package com.lanvino.common.controller.accounts;

import android.text.TextUtils;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.DialPlan;
import com.lanvino.common.util.Log;

import java.util.List;
import java.util.regex.PatternSyntaxException;

/** Applies an account's dial-plan rules (EAccountSetting.DialPlans) to a number before it is dialled. */
public class DialPlanHelper {
	private static final String TAG = "DialPlanHelper";

	/**
	 * The first rule whose {@code match} expression matches the whole number rewrites it: the
	 * {@code remove} prefix is taken off, the {@code add} prefix put in front. Without a matching
	 * rule the number is returned as it is.
	 */
	public static String applyDialPlan(String number, Account account) {
		if (number == null || account == null) {
			return number;
		}
		List<DialPlan> rules = account.getList(EAccountSetting.DialPlans, DialPlan.class);
		if (rules == null) {
			return number;
		}
		for (DialPlan rule : rules) {
			if (rule == null || TextUtils.isEmpty(rule.match)) {
				continue;
			}
			try {
				if (!number.matches(rule.match)) {
					continue;
				}
			} catch (PatternSyntaxException e) {
				Log.w(TAG, "applyDialPlan - bad rule " + rule.name + ": " + e.getMessage());
				continue;
			}
			String result = number;
			if (!TextUtils.isEmpty(rule.remove) && result.startsWith(rule.remove)) {
				result = result.substring(rule.remove.length());
			}
			if (!TextUtils.isEmpty(rule.add)) {
				result = rule.add + result;
			}
			return result;
		}
		return number;
	}
}
