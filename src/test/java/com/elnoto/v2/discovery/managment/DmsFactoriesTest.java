package com.elnoto.v2.discovery.managment;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.cysalio.quartz.NtfsHistogramJob;
import com.elnoto.config.RAConfigService;
import com.elnoto.platform.TestAgent;

public class DmsFactoriesTest {

	@Test
	public void noVideoOrAccessControlSystemIsInstalledHereSoNoHistograms() throws Exception {
		assertEquals(List.of(), TestAgent.bean(VmsFactory.class).createDmsClassObjects());
		assertEquals(List.of(), TestAgent.bean(AcmsFactory.class).createDmsClassObjects());

		TestAgent.bean(NtfsHistogramJob.class).execute(null);
		assertEquals(List.of(), TestAgent.bean(RAConfigService.class).getHistogramDataFromDB());
	}
}
