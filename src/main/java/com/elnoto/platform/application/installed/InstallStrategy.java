package com.elnoto.platform.application.installed;

import java.util.Map;

/**
 * Decides whether the program behind an {@link IsInstalled} bean is present on this host.
 * <p>
 * Contract: subclasses have a public no-arg constructor (they are created by reflection from
 * {@code strategyClass}) and answer {@link #isInstalled(Strategy, Map)} without throwing a checked
 * exception. At boot {@code IsInstalledExtension} vetoes the bean when any of its strategies answers
 * false or throws.
 * <ul>
 * <li>{@code strategy} is never null: it is the {@code @Strategy} taken from {@code IsInstalled.strategies()},
 * or, for the plain form {@code @IsInstalled(strategyClass = X.class, services = {...})}, a Strategy made
 * from that annotation's {@code strategyClass} and {@code services} (with no keys).</li>
 * <li>{@code parameters} is never null; it holds "beanClass", the name of the class being checked.</li>
 * </ul>
 */
public abstract class InstallStrategy {

	/**
	 * false means not installed. A runtime exception vetoes the bean too, but is logged as a
	 * warning. Both strategies shown answer false when their list is empty.
	 */
	public abstract boolean isInstalled(Strategy strategy, Map<String, String> parameters);
}
