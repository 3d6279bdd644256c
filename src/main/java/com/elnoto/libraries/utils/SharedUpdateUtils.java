package com.elnoto.libraries.utils;

import com.elnoto.libraries.config.BasicConfig;

import java.io.InputStream;
import java.util.Properties;

import javax.enterprise.context.ApplicationScoped;

/**
 * Versions of the installed agents: this RA's from its build, the CA's from the version file in
 * its installation (null when no CA is installed).
 */
@ApplicationScoped
public class SharedUpdateUtils {
	private static final String POM_PROPERTIES = "/META-INF/maven/com.elnoto/ra-agent/pom.properties";

	public String readRAVersionNumber() {
		// The properties file is present only in a jar packaged by Maven.
		try (InputStream in = SharedUpdateUtils.class.getResourceAsStream(POM_PROPERTIES)) {
			if (in != null) {
				Properties p = new Properties();
				p.load(in);
				return p.getProperty("version");
			}
		} catch (Exception e) {
			// not packaged: fall through
		}
		String version = SharedUpdateUtils.class.getPackage().getImplementationVersion();
		// "development" when neither the properties file nor the manifest gives a version.
		return version != null ? version : "development";
	}

	public String readCAVersionNumber() {
		// ReadTextFile gives "" for a missing file, so no CA installation yields null.
		String version = FileSystemUtils.ReadTextFile(BasicConfig.getCAVersionFile()).trim();
		return version.isEmpty() ? null : version;
	}
}
