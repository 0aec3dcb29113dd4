/*
 * Runs PhpipamClient against one PhpipamStub that is started before all tests and loaded from
 * stubs/phpipam.json, with the stub stopped after they finish. The tests check that bad logins
 * fail and that each lookup returns the ids, section JSON or addresses held in the data file.
 */
package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import javax.security.auth.login.LoginException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import phpipam.PhpipamStub;

public class PhpipamClientTest {
	private static PhpipamStub stub;
	private static PhpipamClient client;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, and getPort then reports the port actually
		// bound, so the client address is built only after the stub starts.
		stub = new PhpipamStub(0, "stubs/phpipam.json");
		client = new PhpipamClient("127.0.0.1:" + stub.getPort(), "admin", "secret");
	}

	@AfterClass
	public static void stop() {
		stub.stop();
	}

	@Test(expected = LoginException.class)
	public void loginWithWrongPasswordThrows() throws Exception {
		new PhpipamClient("127.0.0.1:" + stub.getPort(), "admin", "wrong").login();
	}

	@Test(expected = LoginException.class)
	public void loginWithoutUserThrows() throws Exception {
		new PhpipamClient("127.0.0.1:" + stub.getPort(), "", "").login();
	}

	@Test
	public void loginTakesAPasswordWithUrlCharacters() throws Exception {
		// The password holds @, space, / and # to check that these characters reach the server
		// intact.
		new PhpipamClient("127.0.0.1:" + stub.getPort(), "ops", "p@ss w/rd#").login();
	}

	@Test
	public void getAllSectionId() throws Exception {
		assertEquals(Arrays.asList("1", "2"), client.getAllSectionId());
	}

	@Test
	public void getSectionsHoldsItsName() throws Exception {
		assertTrue(client.getSections("2").contains("\"name\":\"Servers\""));
	}

	@Test
	public void getSubnetIdBySectionsIdGivesOnlyItsOwn() throws Exception {
		assertEquals(Arrays.asList("3", "4"), client.getSubnetIdBySectionsId("1"));
		// An unknown section id is expected to give an empty list rather than an exception.
		assertEquals(Collections.emptyList(), client.getSubnetIdBySectionsId("99"));
	}

	@Test
	public void getSubnetGivesItsAddresses() throws Exception {
		assertEquals(Arrays.asList("10.1.0.5", "10.1.0.6"), client.getSubnet("3"));
	}
}
