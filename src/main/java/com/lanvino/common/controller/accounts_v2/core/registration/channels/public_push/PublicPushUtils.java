/*
 * Builds the JSON bodies for a push service's subscribe, unsubscribe, account-update and
 * account-delete requests, and sends them with an HTTP POST. Every builder identifies the account
 * through getAccountUUID, so all requests for one account carry the same UUID. Each builder nests
 * its fields under one top-level key and returns the serialized text; a JSONException is logged
 * and the object as filled so far is returned. post writes a body to a URL and returns the status
 * code and response text in a PostResponse.
 */
package com.lanvino.common.controller.accounts_v2.core.registration.channels.public_push;

import android.text.TextUtils;

import com.lanvino.common.controller.accounts_v2.core.AccountData;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.http.v2.CpcHttpConnection;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class PublicPushUtils 
{
	private static final String TAG = "PublicPushUtils";
	
	/**
	 * Result of post: the HTTP status code and the response body text, or -1 and an empty string
	 * when any exception was thrown.
	 */
	static class PostResponse
	{
		int    responseCode;
		String response;
		
		PostResponse(int respCode, String response)
		{
			responseCode = respCode;
			this.response = response;
		}
	}
	
	/**
	 * Besides the fields passed in, the transport is mapped from the flag and code: with useSIPS
	 * false it is always "UDP"; with useSIPS true, 3 gives "TCP", 4 gives "TLS" and any other
	 * value "UDP". For example, useSIPS false with sipTransport 4 still sends "UDP".
	 */
	static String buildJsonSubscribeRequest(AccountData acc, 
		                                    String sipInstance, 
	                                        String applicationId, 
	                                        String token,
	                                        boolean useSIPS,
	                                        int sipTransport,
	                                        boolean ignoreTlsCertVerify)
	{
		// Wraps the raw instance value as a URN in angle brackets, e.g. "abc" becomes
		// "<urn:uuid:abc>".
		sipInstance = "<urn:uuid:"+sipInstance+">";
		JSONObject json = new JSONObject();
		JSONObject jsonSubscribeRequest = new JSONObject();
		try 
		{
			// The nested object is attached before it is filled; org.json keeps the reference, so
			// the later puts still appear in the serialized output.
			json.put("publicPushRequest", jsonSubscribeRequest);
			jsonSubscribeRequest.put("method","subscribe");
			jsonSubscribeRequest.put("accountUUID", getAccountUUID(acc));
			jsonSubscribeRequest.put("pushType","gcm");
			jsonSubscribeRequest.put("applicationId", applicationId); 
			jsonSubscribeRequest.put("token", token);
			jsonSubscribeRequest.put("sipInstance", sipInstance);
			String sipTransportStr;
			if (useSIPS)
 			{
				if(sipTransport == 3) // TCP 
				{
					sipTransportStr = "TCP";
				}
				else if(sipTransport == 4) // TLS
				{
					sipTransportStr = "TLS";
				}
				else
				{
					sipTransportStr = "UDP";
				}
 			}
 			else   
 			{
				sipTransportStr = "UDP";
 			}
 			jsonSubscribeRequest.put("sipTransport", sipTransportStr);
 			jsonSubscribeRequest.put("ignoreTlsCertVerify", ignoreTlsCertVerify);
		} 
		catch (JSONException e) 
		{
			Log.e(TAG, "buildJsonSubscribeRequest - error generating JSON string: "+e.getMessage());
		}
		
		return json.toString();
	}
	
	/**
	 * Only the method and account UUID are sent; the UUID is derived the same way as for
	 * subscribe, so it names the same account.
	 */
	static String buildJsonUnsubscribeRequest(AccountData acc)
	{
		JSONObject json = new JSONObject();
		JSONObject jsonSubscribeRequest = new JSONObject();
		try 
		{
			json.put("publicPushRequest", jsonSubscribeRequest);
			jsonSubscribeRequest.put("method","unsubscribe");
			jsonSubscribeRequest.put("accountUUID", getAccountUUID(acc));
		} 
		catch (JSONException e) 
		{
			Log.e(TAG, "buildJsonUnsubscribeRequest - error generating JSON string: "+e.getMessage());
		}
		
		return json.toString();
	}	

	/**
	 * Allows associating a CPC account to an SIP account.
	 * 
	 * @param acc - Account to be added to CPC. All info needed to add the account will come from here.
	 * @param applicationId - ApplicationId for the Bria application
	 * @return JSON string according to CPC HTTP api guide.
	 */
	static String buildJsonCreateRequest(AccountData acc, String applicationId)
	{
		String username = acc.getStr(EAccountSetting.UserName);
		String password = acc.getStr(EAccountSetting.Password);
		String domain = acc.getStr(EAccountSetting.Domain);
		String outProxy = acc.getStr(EAccountSetting.SipProxy);
		String authUser = acc.getStr(EAccountSetting.AuthName);
		if (TextUtils.isEmpty(outProxy))
		{
			outProxy = acc.getStr(EAccountSetting.OutProxy);
		}
		
		JSONObject json = new JSONObject();
		try 
		{
			JSONObject jsonAccountRequest = new JSONObject();
			json.put("accountRequest", jsonAccountRequest);
			jsonAccountRequest.put("method","updateAccount");
			jsonAccountRequest.put("accountUUID", getAccountUUID(acc));
			jsonAccountRequest.put("applicationId", applicationId); 
			jsonAccountRequest.put("username", username); 
			jsonAccountRequest.put("domain", domain); 
			String proxy = TextUtils.isEmpty(outProxy) ? "sip:"+domain : outProxy;
			jsonAccountRequest.put("outboundProxy", proxy); 
			jsonAccountRequest.put("password", password); 
			// An empty AuthName falls back to the plain user name.
			String uName = TextUtils.isEmpty(authUser) ? username : authUser;
			jsonAccountRequest.put("authUser", uName);
			jsonAccountRequest.put("publicPushNatEmulation", acc.getBool(EAccountSetting.NatEmulation));
			jsonAccountRequest.put("publicPushSingleRegistration", acc.getBool(EAccountSetting.PushUsesSingleInstance));
			jsonAccountRequest.put("publicPushInsertRInstance", acc.getBool(EAccountSetting.PublicPushInsertRInstance));
			jsonAccountRequest.put("publicPushDisableHashToken", acc.getBool(EAccountSetting.PublicPushDisableHashToken));
			jsonAccountRequest.put("publicPushAutoSend180", acc.getBool(EAccountSetting.PublicPushAutoSend180));
			jsonAccountRequest.put("publicPushDisableOverrideDomain", acc.getBool(EAccountSetting.PublicPushDisableOverrideDomain));
		} 
		catch (JSONException e) 
		{
			Log.e(TAG, "Error parsing JSON request: "+e.getMessage());
		}
		return json.toString();
		
	}
	/**
	 * Allows sending a request to delete the CPC account
	 * 
	 * @param acc - Account whose CPC account is deleted
	 * @param deregAll - if true the reason is "normalClearing", otherwise "networkDeregistered".
	 */
	static String buildJsonDeleteRequest(AccountData acc, boolean deregAll)
	{
		JSONObject json = new JSONObject();
		try 
		{
			JSONObject jsonAccountRequest = new JSONObject();
			json.put("accountRequest", jsonAccountRequest);
			jsonAccountRequest.put("method","deleteAccount");
			jsonAccountRequest.put("accountUUID", getAccountUUID(acc));
			String reason = deregAll ? "normalClearing" : "networkDeregistered";
			jsonAccountRequest.put("reason", reason);
		} 
		catch (JSONException e) 
		{
			Log.e(TAG, "Error parsing JSON request: "+e.getMessage());
		}
		return json.toString();
	}
	
	/**
	 * Uses the stored PushAccountUUID when it is non-empty. Otherwise it builds a name-based UUID
	 * from the device serial, the user name, "@" and the domain. The same inputs always give the
	 * same UUID, so repeated calls agree. The derived value is not saved back to the account here.
	 */
	static String getAccountUUID(AccountData acc)
	{
		String uuid = acc.getStr(EAccountSetting.PushAccountUUID);
		if (TextUtils.isEmpty(uuid))
		{
			String serialNumber = Utils.System.getSystemSerialNumber();
			Log.d(TAG, "Acc "+acc.getStr(EAccountSetting.AccountName)+" creating UUID, sn: "+serialNumber);
			String name = serialNumber+acc.getStr(EAccountSetting.UserName)+"@"+acc.getStr(EAccountSetting.Domain);
			// getBytes uses the platform default charset, so the bytes hashed for the name depend
			// on it.
			uuid = UUID.nameUUIDFromBytes(name.getBytes()).toString();
		}
		return uuid;
	}	
	
	/*
	 *  returns the response (error code, response string) of the post, or error code -1 if there was an exception. 
	 */
	static PostResponse post(String urlString, String authorisation, String body)
	{
        Log.d(TAG, "Sending push request to: " + urlString);
		CpcHttpConnection urlConnection = null;
		int responseCode = -1;
		// custom cpc https connection with its own certificate validation
		try {
            URL url = new URL(urlString);
            urlConnection = Factories.getHttpClientFactory().newHttpConnection(url);
			urlConnection.setCustomCpcCertValidation(true);
			
			// Redirects are not followed; a 3xx status is returned as is, and because it is below
			// 400 its body is read from the input stream.
			urlConnection.setInstanceFollowRedirects(false);
			
			urlConnection.setRequestMethod("POST");
			if (!TextUtils.isEmpty(authorisation))
			{
				// The authorisation argument is placed after "Basic " unchanged, so the caller
				// must pass already-encoded credentials; an empty or null value sends no header.
				urlConnection.setRequestProperty("Authorization", "Basic " + authorisation);
			}
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Content-Type", "application/json");
			if (body != null && !body.isEmpty()) 
			{
				try
				{
					// The body is parsed only to build a log copy with the password replaced by
					// "****". The bytes actually sent are the original body. A body without
					// "accountRequest" (such as a subscribe request) throws JSONException, and the
					// raw body is logged instead.
					JSONObject jsonObject = new JSONObject(body);
					JSONObject jsonAccountRequest = jsonObject.getJSONObject("accountRequest");
					if(jsonAccountRequest.has("password")) {
						jsonAccountRequest.put("password", "****");
					}
					Log.d(TAG, "Adding body to server request: " + jsonObject.toString());
				}
				catch (JSONException e)
				{
					Log.d(TAG, "Adding body to server request: " + body);
				}
				// The fixed length is the byte count in the default charset, matching the bytes
				// written below. A null or empty body sets no fixed length.
				urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
			}
			OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
				// A null body is sent as "{}"; an empty string is sent as zero bytes.
				String data = body == null ? "{}" : body;
			out.write(data.getBytes());
			out.flush();
			out.close();
			InputStream in;
			
			responseCode = urlConnection.getResponseCode();

			Log.d(TAG,urlConnection.getResponseCode() + " : " +urlConnection.getResponseMessage());

			StringBuilder builder = new StringBuilder(35);
			// Statuses below 400 are read from the normal stream and 400 or above from the error
			// stream.
			if (responseCode < 400)
			{
				in = urlConnection.getInputStream();
			}
			else
			{
				in = urlConnection.getErrorStream();
			}
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
			// Lines are joined with no separator, so newlines in the response are dropped.
			String line = bufferedReader.readLine();
			while (line != null)
			{
				builder.append(line);
				line = bufferedReader.readLine();
			}
			bufferedReader.close();
			String response = builder.toString();
			Log.d(TAG, "RECEIVED PAYLOAD = " + response);				
			return new PostResponse(responseCode, response);
        } catch (Exception e) {
        	Log.e(TAG, "Exception trying to post - "+e.toString());
	   		// Covers URL parsing, connection and stream failures alike; the caller sees only -1
	   		// and an empty string.
	   		return new PostResponse(-1, "");
        }
        finally
        {
            // Runs on success and on failure once a connection object exists.
            if (urlConnection != null )
            {
            	Log.d(TAG, "Push request - Closing connection.");
	           	urlConnection.disconnect();
	        }
        }
	}
}
