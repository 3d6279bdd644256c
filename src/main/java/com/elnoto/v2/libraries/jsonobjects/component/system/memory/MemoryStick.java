/*
 * Gives a memory module its own Component type, adding no fields.
 */
package com.elnoto.v2.libraries.jsonobjects.component.system.memory;

import com.elnoto.v2.libraries.jsonobjects.Component;

/**
 * A memory module (DIMM).
 */
public class MemoryStick extends Component {
	private static final long serialVersionUID = 1L;
}
