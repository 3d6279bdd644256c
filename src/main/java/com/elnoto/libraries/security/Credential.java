package com.elnoto.libraries.security;

/**
 * A user name with its password; the password is kept as characters and handed out only through
 * {@link ProtectedPassword}.
 */
public class Credential {
	private final String username;
	private final ProtectedPassword protectedPassword;

	public Credential(String username, char[] password) {
		this.username = username;
		this.protectedPassword = new ProtectedPassword(password);
	}

	public String getUsername() {
		return username;
	}

	public ProtectedPassword getProtectedPassword() {
		return protectedPassword;
	}

	@Override
	public String toString() {
		return "Credential[" + username + "]";
	}

	public static class ProtectedPassword {
		private final char[] password;

		ProtectedPassword(char[] password) {
			// The array is copied, so the caller may wipe its own array after construction without
			// emptying this one.
			this.password = password.clone();
		}

		public char[] getPassword() {
			// Every call hands out a fresh copy, so a caller that overwrites the result leaves the
			// stored password intact.
			return password.clone();
		}

		@Override
		public String toString() {
			return "****";
		}
	}
}
