/*
 * Tests NiceVision database access and the racommand servlet, using JDK dynamic proxies for the
 * JDBC, servlet and CDI interfaces and setting private fields by reflection. The JDBC proxies
 * either fail every query or return fixed rows of one column, so the tests can follow the query
 * path, the dropping of a closed connection, which recorders are contacted, and the 404 replies
 * both over HTTP and when the servlet is called directly.
 */
package com.elnoto.api.controllers;

import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.utils.WebUtils;
import com.elnoto.platform.TestAgent;
import com.elnoto.threading.FirmwareUpgradeRunnerTest;
import com.elnoto.v2.discovery.vms.nicevision.NiceVisionManager;
import com.elnoto.v2.discovery.vms.nicevision.NiceVisionSqlFactory;
import com.elnoto.v2.discovery.vms.nicevision.management.NiceVisionNetManagement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

import javax.enterprise.inject.Instance;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

public class RaCommandControllerTest {

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
		// Every interface call goes to answer with the method name and arguments; a method
		// returning a primitive must get a non-null answer or unboxing throws.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, method, args) -> answer.apply(method.getName(), args));
	}

	/**
	 * A JDBC object of a database stand-in: each query answers one column (serverIPAddress) with the rows, or fails
	 * when rows is null; a closed connection says so.
	 */
	private static <T> T jdbc(Class<T> type, boolean closed, String... rows) {
		// Each result set built here gets its own cursor, starting before the first row. With rows
		// {null, x}, next() is true, then getString gives null; next() is true, then getString
		// gives x; then next() is false.
		int[] row = { -1 };
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, method, args) -> {
			switch (method.getName()) {
			// Statements carry on the connection's closed flag and rows, so every query on one
			// connection behaves the same.
			case "createStatement": return jdbc(Statement.class, closed, rows);
			case "prepareStatement": return jdbc(PreparedStatement.class, closed, rows);
			case "executeQuery":
				// A null rows array, as opposed to an empty one, makes every query throw.
				if (rows == null)
					throw new SQLException("Transaction was deadlocked");
				return jdbc(ResultSet.class, closed, rows);
			case "next": return ++row[0] < rows.length;
			case "getString": return rows[row[0]];
			case "getMetaData": return jdbc(ResultSetMetaData.class, closed, rows);
			case "getColumnCount": return 1;
			case "getColumnLabel": return "serverIPAddress";
			case "isClosed": return closed;
			case "toString": return type.getSimpleName() + (closed ? " (closed)" : "");
			// close and other unlisted calls answer null, which only works for methods returning
			// objects or void.
			default: return null;
			}
		}));
	}

	@Test
	public void aFailedCameraQueryReleasesItsPlaceAmongTheQueriesAtOnce() throws Exception {
		// The constructor taking a Connection is private, so it is opened by reflection to inject
		// the failing connection.
		Constructor<NiceVisionManager> manager = NiceVisionManager.class.getDeclaredConstructor(Connection.class);
		manager.setAccessible(true);
		NiceVisionSqlFactory factory = new NiceVisionSqlFactory();
		FirmwareUpgradeRunnerTest.set(factory, "manager", manager.newInstance(jdbc(Connection.class, false, (String[]) null)));
		NiceVisionNetManagement management = new NiceVisionNetManagement();
		FirmwareUpgradeRunnerTest.set(management, "niceVisionSqlFactory", factory);
		FirmwareUpgradeRunnerTest.set(management, "virtualServerName", "sqlcluster");
		Map<String, String> parameters = Map.of("NICEVISION_COMMAND", "getCameraData", "HOST_IP", "127.0.0.5");
		HttpServletRequest request = proxy(HttpServletRequest.class, (name, args) -> name.equals("getParameter") ? parameters.get(args[0]) : null);

		for (int i = 0; i < 10; i++) {
			// Each of ten failing runs must still answer "" instead of throwing or waiting.
			assertEquals("", management.runDBQueries(request));
		}
		// An empty rows array: queries succeed and return no rows.
		FirmwareUpgradeRunnerTest.set(factory, "manager", manager.newInstance(jdbc(Connection.class, false)));

		assertEquals("the database answers again and no query runs", "[]", management.runDBQueries(request));
	}

	@Test
	public void discoveryDropsADeadConnectionAndTellsOnlyRecordersWithAnAddress() throws Exception {
		NiceVisionNetManagement management = new NiceVisionNetManagement();
		FirmwareUpgradeRunnerTest.set(management, "connection", jdbc(Connection.class, true));
		// With a closed connection and no cluster name set, no connection is returned.
		assertNull("no cluster known here, so no new connection either", management.getAMSSqlConnection());

		// Two rows, the first with no address, so only the second can be contacted.
		FirmwareUpgradeRunnerTest.set(management, "connection", jdbc(Connection.class, false, null, "127.0.0.1"));
		FirmwareUpgradeRunnerTest.set(management, "virtualServerName", "127.0.0.1");
		FirmwareUpgradeRunnerTest.set(management, "configService", new RAConfigService());
		List<String> told = new ArrayList<>();
		// Records each contacted host and throws a timeout, so no real request is made and the
		// timeout path is used.
		FirmwareUpgradeRunnerTest.set(management, "webUtils", new WebUtils() {
			@Override
			public HttpResponse httpGet(URI uri, Integer timeoutMs) throws IOException {
				told.add(uri.getHost());
				throw new SocketTimeoutException();
			}
		});

		management.getDeviceDataFromDms(new HashMap<>());

		// The null row was skipped, and the timeout did not escape getDeviceDataFromDms.
		assertEquals(List.of("127.0.0.1"), told);
	}

	@Test
	public void racommandIsNotFoundWhereNoNiceVisionManagementIsInstalled() throws Exception {
		TestAgent.ensureStarted();
		HttpGet get = new HttpGet("http://127.0.0.1:" + BasicConfig.getHttpPort() + "/racommand?NICEVISION_COMMAND=getCameraData&HOST_IP=127.0.0.5");
		try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse reply = client.execute(get)) {
			// The running agent has no NiceVision management, so the servlet answers 404 with a
			// JSON error.
			assertEquals(404, reply.getStatusLine().getStatusCode());
			JsonObject json = JsonParser.parseString(EntityUtils.toString(reply.getEntity())).getAsJsonObject();
			assertEquals("No NiceVision management on this host", json.get("error").getAsString());
		}
	}

	@Test
	public void aManagementWhoseDatabaseIsNotFoundAnswersNotFound() throws Exception {
		NiceVisionNetManagement management = new NiceVisionNetManagement();
		FirmwareUpgradeRunnerTest.set(management, "niceVisionSqlFactory", new NiceVisionSqlFactory());
		RaCommandController controller = new RaCommandController();
		FirmwareUpgradeRunnerTest.set(controller, "niceVisionNetManagement",
				proxy(Instance.class, (name, args) -> name.equals("get") ? management : name.equals("isResolvable")));
		Map<String, String> parameters = Map.of("NICEVISION_COMMAND", "getCameraData", "HOST_IP", "127.0.0.5");
		HttpServletRequest request = proxy(HttpServletRequest.class, (name, args) -> name.equals("getParameter") ? parameters.get(args[0]) : null);
		AtomicInteger status = new AtomicInteger();
		StringWriter body = new StringWriter();
		// Records the status and hands out an auto-flushing writer into body, so the JSON reply
		// can be read after doGet.
		HttpServletResponse response = proxy(HttpServletResponse.class, (name, args) -> {
			if (name.equals("setStatus"))
				status.set((Integer) args[0]);
			return name.equals("getWriter") ? new PrintWriter(body, true) : null;
		});

		controller.doGet(request, response);

		// A factory with no manager has no SQL connection, which the servlet reports as 404.
		assertEquals(404, status.get());
		assertEquals("No NiceVision management SQL connection", JsonParser.parseString(body.toString()).getAsJsonObject().get("error").getAsString());
	}
}
