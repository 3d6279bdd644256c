package com.elnoto.api.controllers;

import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.platform.TestAgent;
import com.elnoto.threading.FirmwareUpgradeRunnerTest;
import com.elnoto.v2.discovery.vms.nicevision.NiceVisionSqlFactory;
import com.elnoto.v2.discovery.vms.nicevision.management.NiceVisionNetManagement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import static org.junit.Assert.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

import javax.enterprise.inject.Instance;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

public class RaCommandControllerTest {

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, method, args) -> answer.apply(method.getName(), args));
	}

	@Test
	public void racommandIsNotFoundWhereNoNiceVisionManagementIsInstalled() throws Exception {
		TestAgent.ensureStarted();
		HttpGet get = new HttpGet("http://127.0.0.1:" + BasicConfig.getHttpPort() + "/racommand?NICEVISION_COMMAND=getCameraData&HOST_IP=127.0.0.5");
		try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse reply = client.execute(get)) {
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
		HttpServletResponse response = proxy(HttpServletResponse.class, (name, args) -> {
			if (name.equals("setStatus"))
				status.set((Integer) args[0]);
			return name.equals("getWriter") ? new PrintWriter(body, true) : null;
		});

		controller.doGet(request, response);

		assertEquals(404, status.get());
		assertEquals("No NiceVision management SQL connection", JsonParser.parseString(body.toString()).getAsJsonObject().get("error").getAsString());
	}
}
