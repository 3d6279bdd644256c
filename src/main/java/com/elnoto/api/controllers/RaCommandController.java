/*
 * Serves GET /racommand by handing the whole request to the injected NiceVision management.
 * Injecting through Instance lets the servlet deploy when no such bean exists. The answer is
 * written as plain UTF-8 text, and each refusal is a JSON 404 from writeError.
 */
package com.elnoto.api.controllers;

import com.elnoto.v2.discovery.vms.nicevision.management.NiceVisionNetManagement;

import java.io.IOException;

import javax.enterprise.inject.Instance;
import javax.inject.Inject;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers GET requests of other agents: a NiceVision recorder's request (NICEVISION_COMMAND) is answered by
 * this host's NiceVision management, where it is installed.
 */
@WebServlet(urlPatterns = {"/racommand"})
public class RaCommandController extends Controller {
	private static final long serialVersionUID = 1L;

	@Inject
	private Instance<NiceVisionNetManagement> niceVisionNetManagement;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// isResolvable is false when no bean or several beans match, so get() below is reached
		// only when exactly one exists.
		if (req.getParameter(NiceVisionNetManagement.PARAMETER_FOR_NICEVISION_COMMAND) == null || !niceVisionNetManagement.isResolvable()) {
			writeError(resp, HttpServletResponse.SC_NOT_FOUND, "No NiceVision management on this host");
			return;
		}
		String answer = niceVisionNetManagement.get().runDBQueries(req);
		// A null answer is reported as a 404 too, with its own message.
		if (answer == null) {
			writeError(resp, HttpServletResponse.SC_NOT_FOUND, "No NiceVision management SQL connection");
			return;
		}
		resp.setContentType("text/plain");
		resp.setCharacterEncoding("UTF-8");
		resp.getWriter().write(answer);
	}
}
