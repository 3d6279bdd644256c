package com.elnoto.platform.application.installed;

import com.elnoto.platform.application.installed.service.Service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Makes a bean exist only where its program is installed: at boot every strategy named here is asked
 * (see {@link InstallStrategy}); if one says no, the bean is vetoed. Either give {@code strategies}
 * (all must say yes), or a single {@code strategyClass} with its {@code services}.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IsInstalled {

	/** InstallStrategy.class itself stands for "none". */
	Class<? extends InstallStrategy> strategyClass() default InstallStrategy.class;

	/**
	 * Read only together with strategyClass. Ignored while strategyClass is left at its default.
	 */
	Service[] services() default {};

	/**
	 * Left empty along with the default strategyClass, there is no check at all, so the bean is
	 * always kept.
	 */
	Strategy[] strategies() default {};
}
