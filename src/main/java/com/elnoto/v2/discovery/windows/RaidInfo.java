/*
 * Calls parseData on each RaidParser the container supplies, then returns those parsers collected
 * into a new list.
 */
package com.elnoto.v2.discovery.windows;

import com.google.common.collect.Lists;
import com.elnoto.v2.discovery.raid.windows.RaidParser;

import java.util.Collection;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Any;
import javax.enterprise.inject.Default;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

@Default
@ApplicationScoped
public class RaidInfo 
{
	@Inject @Any private Instance<RaidParser> parsers;

	public Collection<RaidParser> getDiskParsers() 
	{
		for (RaidParser parser : parsers)
		{
			parser.parseData();
		}

		return Lists.newArrayList(parsers.iterator());	
	}
}
