package com.lanvino.common.mdm.gd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.ControllerObservable;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.stubs.provisioning.ProvisioningServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/** Job 4: the Good Dynamics POST retries on 503/404 and follows a redirect to the CCS document. */
@RunWith(RobolectricTestRunner.class)
public class GoodProvisioningHandlerTest {

	@Test
	public void postRetriesAndFollowsRedirect() throws Exception {
		Controller controller = ControllerObservable.getObservable().timeout(30, TimeUnit.SECONDS).blockingFirst();
		ProvisioningServer server = new ProvisioningServer("alice", "s3cret").fail(503, 404).redirect(true);
		try {
			ProvisioningCtrl.ProvRequest req = ((ProvisioningCtrl) controller.getProvisioningCtrl()).new ProvRequest();
			req.serverUrl = server.getUrl();
			req.username = "alice";
			req.password = "s3cret";
			ProvisioningCtrl.ProvRequest done = new GoodProvisioningHandler(controller, req)
					.queryProvisioningServer(RuntimeEnvironment.getApplication());

			assertEquals(200, done.httpResponseCode);
			assertTrue(done.responseData.contains("success=\"true\""));
			assertEquals(4, server.getRequests().size());
			assertTrue(server.getRequests().get(3).startsWith("POST " + ProvisioningServer.MOVED_PATH));
		} finally {
			server.stop();
		}
	}
}
