package com.elnoto.v2.libraries.jsonobjects.component.system.memory;

import com.elnoto.v2.libraries.jsonobjects.Component;

import java.util.Collection;

/**
 * Memory of the host in bytes, used and total; its modules are its MemoryStick children.
 */
public class Memory extends Component {
	private static final long serialVersionUID = 1L;

	private Long used;
	private Long total;

	/**
	 * Both values are in bytes; nothing here checks that used is at most total.
	 */
	public Memory(long used, long total) {
		this.used = used;
		this.total = total;
	}

	public void addMemorySticks(Collection<MemoryStick> sticks) {
		// The sticks become child components of this memory.
		addComponents(sticks);
	}
}
