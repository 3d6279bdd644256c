package com.elnoto.v2.discovery.managment;

import com.elnoto.annotation.dms.ACMS;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

/**
 * The access-control management systems installed on this host: the {@code @ACMS} beans that the
 * install checks kept at boot.
 */
@ApplicationScoped
@Default
public class AcmsFactory {

	@Inject
	@ACMS
	private Instance<AcmsClass> acmses;

	/**
	 * A new list is built each call, and it is empty when no such bean is kept.
	 */
	public List<AcmsClass> createDmsClassObjects() {
		List<AcmsClass> list = new ArrayList<>();
		for (AcmsClass acms : acmses) {
			list.add(acms);
		}
		return list;
	}
}
