package com.elnoto.api.controllers;

import com.elnoto.api.json.JsonResponse;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidParameterException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Answers POST requests by calling the {@link Api} method that the request parameter "api" names. The
 * method's one parameter is its {@link Command}; the command's request is read into the declared type of the
 * command's "validatedRequest" field, from a JSON body or from the parts of a multipart body (a file part is
 * saved in the firmware upload folder and stands as its path, other parts are JSON).
 */
public abstract class Controller extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(Controller.class);

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String contentType = req.getContentType();
		// Lower-cased and matched by prefix, so the case and the boundary parameter do not matter.
		boolean multipart = contentType != null && contentType.toLowerCase().startsWith("multipart/form-data");
		// a JSON body is read before the parameters, so that a form content type does not consume it
		String body = multipart ? null : IOUtils.toString(req.getReader());
		String apiName = req.getParameter("api");
		Method method = findApi(apiName);
		if (method == null) {
			writeError(resp, HttpServletResponse.SC_NOT_FOUND, "Unknown api: " + apiName);
			return;
		}
		try {
			// A new command is created for each request, so the command class needs a no-argument
			// constructor. If it has none, the request fails with ServletException.
			Command command = (Command) method.getParameterTypes()[0].getDeclaredConstructor().newInstance();
			// Looked up on the command's own class only, not on its superclasses.
			Class<?> requestType = command.getClass().getDeclaredField("validatedRequest").getType();
			// A body that is empty or only whitespace leaves the request null, and validate
			// decides what that means. Malformed JSON gives 400.
			command.request = multipart ? readParts(req, requestType) : body.trim().isEmpty() ? null : GsonUtils.getBasicGson().fromJson(body, requestType);
			command.validate();
			// Exceptions thrown by the api method arrive wrapped in InvocationTargetException and
			// answer 500 with the cause's text.
			JsonResponse response = (JsonResponse) method.invoke(this, command);
			write(resp, HttpServletResponse.SC_OK, response);
		}
		catch (InvalidParameterException | JsonParseException e) {
			log.warn("Invalid request for api " + apiName + ": " + e.getMessage());
			writeError(resp, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		}
		catch (InvocationTargetException e) {
			log.error("Api " + apiName + " failed", e.getCause());
			writeError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getCause()));
		}
		catch (ReflectiveOperationException e) {
			throw new ServletException("Api " + apiName + " cannot be called", e);
		}
	}

	private Method findApi(String apiName) {
		// Public methods only, inherited ones included. The first match wins when the name is
		// overloaded.
		for (Method method : getClass().getMethods()) {
			if (method.isAnnotationPresent(Api.class) && method.getName().equals(apiName)
					&& method.getParameterCount() == 1 && Command.class.isAssignableFrom(method.getParameterTypes()[0]))
				return method;
		}
		return null;
	}

	private Object readParts(HttpServletRequest req, Class<?> requestType) throws IOException, ServletException {
		JsonObject json = new JsonObject();
		for (Part part : req.getParts()) {
			// The part name becomes the field name. A repeated name replaces the earlier part.
			json.add(part.getName(), readPart(part));
		}
		return GsonUtils.getBasicGson().fromJson(json, requestType);
	}

	private JsonElement readPart(Part part) throws IOException {
		if (part.getSubmittedFileName() != null) {
			// each upload gets its own folder, so the file keeps its name and a later upload does not replace it
			File folder = new File(BasicConfig.getFirmwareUploadDir(), Long.toString(System.nanoTime()));
			folder.mkdirs();
			// getName drops any folder part of the submitted name, so the file stays inside the
			// new folder.
			File file = new File(folder, FilenameUtils.getName(part.getSubmittedFileName()));
			try (InputStream in = part.getInputStream()) {
				Files.copy(in, file.toPath());
			}
			return new JsonPrimitive(file.getAbsolutePath());
		}
		String text;
		try (InputStream in = part.getInputStream()) {
			text = IOUtils.toString(in, StandardCharsets.UTF_8);
		}
		try {
			// A part that does not parse as JSON is kept as its text.
			return JsonParser.parseString(text);
		}
		catch (JsonParseException e) {
			return new JsonPrimitive(text);
		}
	}

	/**
	 * Protected so that subclasses answer their own errors in the same JSON form.
	 */
	protected void writeError(HttpServletResponse resp, int status, String message) throws IOException {
		JsonResponse response = new JsonResponse();
		response.setError(message);
		write(resp, status, response);
	}

	private void write(HttpServletResponse resp, int status, JsonResponse response) throws IOException {
		resp.setStatus(status);
		resp.setContentType("application/json");
		resp.setCharacterEncoding("UTF-8");
		resp.getWriter().write(GsonUtils.getBasicGson().toJson(response));
	}

	/** Marks a method that a request may call by its name. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface Api {
	}

	/** The argument of an {@link Api} method: the request read from the body, checked by {@link #validate()}. */
	public abstract static class Command {
		protected static Logger log = Logger.getLogger(Command.class);
		/**
		 * Null when the body was empty.
		 */
		protected Object request;

		/** Takes the request over or throws {@link InvalidParameterException}. */
		public abstract void validate();
	}
}
