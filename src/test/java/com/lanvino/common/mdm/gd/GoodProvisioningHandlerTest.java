/*
 * Runs GoodProvisioningHandler.queryProvisioningServer against a local provisioning server stub
 * that answers 503 and then 404 before serving the document. The request carries the stub's URL
 * and the credentials. The handler must keep posting and return the request with code 200 and a
 * body holding success="true". The server is stopped in finally, even when an assert fails.
 */
package com.lanvino.common.mdm.gd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.AppTests;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.stubs.provisioning.ProvisioningServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Good Dynamics POST is retried after 503 and 404 until the CCS document arrives. */
@RunWith(RobolectricTestRunner.class)
public class GoodProvisioningHandlerTest {

	@Test
	public void postIsRetriedUntilTheDocumentArrives() throws Exception {
		Controller controller = AppTests.start();
		ProvisioningServer server = new ProvisioningServer("alice", "s3cret").fail(503, 404);
		try {
			// ProvRequest is an inner class, so it is built on the controller instance with a
			// qualified new.
			ProvisioningCtrl.ProvRequest req = ((ProvisioningCtrl) controller.getProvisioningCtrl()).new ProvRequest();
			req.serverUrl = server.getUrl();
			req.username = "alice";
			req.password = "s3cret";
			ProvisioningCtrl.ProvRequest done = new GoodProvisioningHandler(controller, req)
					.queryProvisioningServer(RuntimeEnvironment.getApplication());

			assertEquals(200, done.httpResponseCode);
			assertTrue(done.responseData.contains("success=\"true\""));
			// Three requests: the 503, the 404 and the one that succeeds; the third body carries
			// the username.
			assertEquals(3, server.getRequests().size());
			assertTrue(server.getRequests().get(2).contains("user=\"alice\""));
		} finally {
			server.stop();
		}
	}
}
