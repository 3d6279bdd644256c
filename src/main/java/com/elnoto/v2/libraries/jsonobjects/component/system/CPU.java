/*
 * Holds a processor's frequency in hertz, core count and model as Component data.
 */
package com.elnoto.v2.libraries.jsonobjects.component.system;

import com.elnoto.v2.libraries.jsonobjects.Component;

/**
 * A processor of the host.
 */
public class CPU extends Component {
	private static final long serialVersionUID = 1L;

	/** Hz. */
	private Long frequency;
	private Integer coreCount;
	private String model;

	/**
	 * Takes a primitive long, so once a frequency is set it cannot be cleared back to null through
	 * this method.
	 */
	public void setFrequency(long frequency) {
		this.frequency = frequency;
	}

	public void setCoreCount(int coreCount) {
		this.coreCount = coreCount;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}
}
