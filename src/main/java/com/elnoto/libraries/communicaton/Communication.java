/*
 * Reads a whole file into memory and returns standard Base64 text without line breaks; read
 * failures throw IOException.
 */
package com.elnoto.libraries.communicaton;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

public class Communication {

	/** The file's bytes as Base64 text. */
	public static String encodeFileToBase64Binary(String path) throws IOException {
		return Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(path)));
	}
}
