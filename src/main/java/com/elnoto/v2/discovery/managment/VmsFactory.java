package com.elnoto.v2.discovery.managment;

import com.elnoto.annotation.dms.VMS;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

/**
 * The video management systems installed on this host: the {@code @VMS} beans that the install
 * checks kept at boot.
 */
@ApplicationScoped
public class VmsFactory {

	@Inject
	@VMS
	private Instance<VmsClass> vmses;

	/**
	 * A new list is built each call, and it is empty when no such bean is kept.
	 */
	public List<VmsClass> createDmsClassObjects() {
		List<VmsClass> list = new ArrayList<>();
		for (VmsClass vms : vmses) {
			list.add(vms);
		}
		return list;
	}
}
