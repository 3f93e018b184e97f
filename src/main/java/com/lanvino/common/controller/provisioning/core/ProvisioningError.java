/*
 * Holds one provisioning failure: its kind, a message that defaults to empty, and optional details
 * of any type. Each of these can be replaced through a setter after construction.
 */
package com.lanvino.common.controller.provisioning.core;

public class ProvisioningError {
	
	private EProvisioningError mError = null;
	private String mErrorMsg = "";
	private Object mMoreDetails = null;
	
	public ProvisioningError(EProvisioningError aError){
		mError = aError;
	}
	public EProvisioningError getError(){
		return mError;
	}
	public String getErrorMsg(){
		return mErrorMsg;
	}
	public Object getMoreDetails(){
		return mMoreDetails;
	}
	public void setError(EProvisioningError aError){
		mError = aError;
	}
	public void setErrorMsg(String aErrorMsg){
		mErrorMsg = aErrorMsg;
	}
	public void setMoreDetails(Object aDetails){
		mMoreDetails = aDetails;
	}

}
