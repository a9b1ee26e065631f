package com.cisco.ucsm.hpom.common;

import static com.cisco.ucsm.hpom.TestSupport.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cisco.ucsm.hpom.TestSupport;
import com.cisco.ucsm.hpom.common.model.AaaLogin;
import com.cisco.ucsm.hpom.common.model.ChannelType;
import com.cisco.ucsm.hpom.common.model.FaultAckFault;
import com.cisco.ucsm.hpom.common.model.FaultAckFaults;
import com.cisco.ucsm.hpom.common.query.QueryBuilder;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.UcsManagerStub;

public class UCSUtilTest {
	private UcsManagerStub ucsManager;
	private int port;
	private UCSUtil ucsUtil;

	@Before
	public void startUcsManager() throws Exception {
		ucsManager = TestSupport.ucsManager();
		// Asking for port 0 lets the stub pick a free port, which serveHttp returns for the
		// UCSUtil to connect to.
		port = ucsManager.serveHttp(0);
		ucsUtil = util(TestSupport.PASSWORD, port);
	}

	@After
	public void stopUcsManager() {
		ucsManager.stop();
	}

	private static UCSUtil util(String password, int port) {
		return new UCSUtil(new UCSHost("127.0.0.1", TestSupport.USER, password, "http", port));
	}

	/**
	 * Reads the ack attribute of one faultInst through a class query; XPath gives an empty string
	 * when no fault has that id, so a missing fault fails the equality check instead of throwing.
	 */
	private String faultAck(String cookie, String id) throws Exception {
		String answer = ucsUtil.executeQuery(QueryBuilder.createConfigResolveClassQuery("faultInst", cookie, false));
		return xpath(answer, "//outConfigs/faultInst[@id='" + id + "']/@ack");
	}

	@Test
	public void logsInAndOut() throws Exception {
		AaaLogin login = ucsUtil.loginToUCS();
		assertTrue(login.getOutCookie().length() > 0);
		assertEquals(Long.valueOf(600), login.getOutRefreshPeriod());
		assertEquals("admin", login.getOutPriv());
		assertEquals(ChannelType.NOENCSSL, login.getOutChannel());
		assertEquals(ChannelType.NOENCSSL, login.getOutEvtChannel());
		assertNull(login.getErrorCode());
		assertTrue(ucsUtil.logoutOfUCS(login.getOutCookie()).getOutStatus());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		UCSUtil refused = util("wrong", port);
		AaaLogin login = refused.loginToUCS();
		assertNull(login.getOutCookie());
		// A refused login comes back as a model with error code 551 and no cookie, not as an
		// exception.
		assertEquals(Long.valueOf(551), login.getErrorCode());
		assertEquals("Authentication failed", login.getErrorDescr());
		try {
			// eventSubscribeUCS takes no cookie and logs in on its own, so with the wrong password
			// it is expected to throw an IOException that carries the login's error text.
			refused.eventSubscribeUCS();
			fail("subscribed without logging in");
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("Authentication failed"));
		}
	}

	@Test
	public void eachUtilPostsToItsOwnHostAndOneNotThereFailsWithTheCause() throws Exception {
		// Same port on another loopback address, where nothing listens; the expected refusal shows
		// that each UCSUtil connects to the address in its own UCSHost.
		UCSUtil notThere = new UCSUtil(new UCSHost("127.0.0.2", TestSupport.USER, TestSupport.PASSWORD, "http", port));
		assertTrue(ucsUtil.loginToUCS().getOutCookie().length() > 0);
		try {
			notThere.loginToUCS();
			fail("logged in to a host that is not there");
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("Connection refused"));
		}
	}

	@Test
	public void acknowledgesOneFault() throws Exception {
		String cookie = ucsUtil.loginToUCS().getOutCookie();
		FaultAckFault ack = ucsUtil.acknowledgeFault("1001", cookie);
		assertNull(ack.getErrorCode());
		assertEquals("yes", faultAck(cookie, "1001"));
		// Fault 1002 stays unacknowledged, so only the given id is touched.
		assertEquals("no", faultAck(cookie, "1002"));
	}

	@Test
	public void acknowledgesAListOfFaults() throws Exception {
		String cookie = ucsUtil.loginToUCS().getOutCookie();
		FaultAckFaults ack = ucsUtil.acknowledgeFaults(Arrays.asList("1001", "1002"), cookie);
		assertNull(ack.getErrorCode());
		assertEquals("yes", faultAck(cookie, "1001"));
		assertEquals("yes", faultAck(cookie, "1002"));
	}

	@Test
	public void unknownFaultIdComesBackWithItsError() throws Exception {
		String cookie = ucsUtil.loginToUCS().getOutCookie();
		FaultAckFault ack = ucsUtil.acknowledgeFault("9999", cookie);
		// An unknown id gives error code 103 with the id in the description; in a list, a single
		// unknown id gives the whole answer 103.
		assertEquals(Long.valueOf(103), ack.getErrorCode());
		assertTrue(ack.getErrorDescr().contains("9999"));
		FaultAckFaults acks = ucsUtil.acknowledgeFaults(Arrays.asList("1001", "9999"), cookie);
		assertEquals(Long.valueOf(103), acks.getErrorCode());
	}

	@Test
	public void eventStreamHoldsAnEventForEachFault() throws Exception {
		String events;
		try (InputStream stream = ucsUtil.eventSubscribeUCS()) {
			events = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Counting by split: two events split the text into three pieces, which gives 2; the
		// trailing space keeps longer tag names from being counted.
		assertEquals(2, events.split("<configMoChangeEvent ").length - 1);
		assertTrue(events.contains("<faultInst") && events.contains("id=\"1001\"") && events.contains("id=\"1002\""));
	}

	@Test
	public void failedSubscriptionIsReportedAfterLoggingOut() throws Exception {
		List<String> requests = new ArrayList<>();
		// This server answers a login with cookie 1/a and every other request with a logout body,
		// and it sends status 503 to the eventSubscribe request.
		HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		refusing.createContext("/nuova", exchange -> {
			String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			requests.add(request);
			byte[] answer = (request.startsWith("<aaaLogin") ? "<aaaLogin outCookie=\"1/a\"/>"
					: "<aaaLogout outStatus=\"success\"/>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(request.startsWith("<eventSubscribe") ? 503 : 200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		refusing.start();
		try {
			util(TestSupport.PASSWORD, refusing.getAddress().getPort()).eventSubscribeUCS();
			fail("a refused subscription came back as a stream");
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("Service Unavailable"));
		} finally {
			refusing.stop(0);
		}
		// The last request must be the logout that carries the login's cookie, so a failed
		// subscription does not leave the session open.
		assertEquals("<aaaLogout inCookie=\"1/a\"/>", requests.get(requests.size() - 1));
	}

	@Test
	public void runsAQuery() throws Exception {
		String cookie = ucsUtil.loginToUCS().getOutCookie();
		String answer = ucsUtil.executeQuery(QueryBuilder.createConfigResolveDnQuery("sys/chassis-1", cookie, false));
		assertEquals("N20-C6508", xpath(answer, "/configResolveDn/outConfig/equipmentChassis/@model"));
	}

	@Test
	public void queryWithACookieNotLoggedInGetsTheError() throws Exception {
		// With a cookie that no login produced, the answer still comes back as text, with error
		// code 552 and no topSystem objects.
		String answer = ucsUtil.executeQuery(QueryBuilder.createConfigResolveClassesQuery(
				Arrays.asList("topSystem"), "1/not-logged-in", false));
		assertEquals("552", xpath(answer, "/configResolveClasses/@errorCode"));
		assertEquals("0", xpath(answer, "count(//topSystem)"));
	}

	@Test
	public void findsTheRedirectionPort() throws Exception {
		// A stub that does not redirect reports its own port.
		assertEquals(Integer.valueOf(port), ucsUtil.getRedirectionPort());
		UcsManagerStub redirecting = TestSupport.ucsManager();
		try {
			int httpsPort = redirecting.serveHttps(0);
			// The test expects getRedirectionPort, asked through the HTTP listener, to report the
			// HTTPS port given to serveRedirect.
			int httpPort = redirecting.serveRedirect(0, httpsPort);
			assertEquals(Integer.valueOf(httpsPort), util(TestSupport.PASSWORD, httpPort).getRedirectionPort());
		} finally {
			// This second stub has its own listeners and must be stopped here, because @After
			// stops only the first one.
			redirecting.stop();
		}
	}
}
