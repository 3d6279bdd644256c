package com.elnoto.v2.libraries.jsonobjects;

import com.elnoto.libraries.utils.GeneralUtils;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.v2.libraries.ValueDescState;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A node of the agent's JSON record. Every child is held in one set, {@code components}; typed
 * accessors of the subclasses (volumes, partitions, streams...) are views on that set by subtype.
 * Equality is identity, so a component may be changed while it sits in a set or a map.
 */
public class Component implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Simple class name, written to the JSON so the receiver knows what the object is. */
	protected String classType = getClass().getSimpleName();
	protected String identifier;
	protected Integer identifierVersion;
	protected String name;
	protected Boolean online;
	/** Null until the first child is added (keeps the JSON of leaves small). */
	protected Set<Component> components;
	/** Type of the referenced component -> its identifiers. */
	protected Map<String, Set<String>> refIdentifiers;
	protected List<Events> events;
	protected List<ValueDescState> states;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * A missing version reads as 0.
	 */
	public int getIdentifierVersion() {
		return identifierVersion == null ? 0 : identifierVersion;
	}

	/**
	 * Sets identifier and its version together.
	 * 
	 * @throws NullPointerException for a null identifier
	 */
	public void setIdentification(String identifier, int version) {
		if (identifier == null) {
			throw new NullPointerException("Null identifier for " + classType);
		}
		this.identifier = identifier;
		this.identifierVersion = version;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getOnline() {
		return online;
	}

	public void setOnline(Boolean online) {
		this.online = online;
	}

	/** The children; never null (an unmodifiable empty set while there are none). */
	public Set<Component> getComponents() {
		if (components == null) {
			// Adding to the returned empty set throws, so children must go through addComponent.
			return Collections.emptySet();
		}
		return components;
	}

	public void addComponent(Component component) {
		if (component != null) {
			if (components == null) {
				// Keeps insertion order for getComponentsSubtype. With identity equality each
				// instance is held once, and two equal-looking copies are both kept.
				components = new LinkedHashSet<Component>();
			}
			components.add(component);
		}
	}

	public void addComponents(Collection<? extends Component> toAdd) {
		if (toAdd != null) {
			for (Component c : toAdd) {
				addComponent(c);
			}
		}
	}

	public void removeComponent(Component component) {
		if (components != null) {
			components.remove(component);
		}
	}

	/** Removes the direct children that are instances of the given type. */
	public void removeComponentsbySubtype(Class<?> type) {
		if (components != null) {
			// Only direct children are removed; their own children are not searched.
			components.removeIf(type::isInstance);
		}
	}

	/** Replaces the direct children of the given type by the given ones (none for null). */
	protected <T extends Component> void setComponentsSubtype(Class<T> type, Collection<? extends T> toSet) {
		// Removal runs first. The new children then sit after the existing ones in insertion
		// order.
		removeComponentsbySubtype(type);
		addComponents(toSet);
	}

	/** The direct children that are instances of the given type, in insertion order; never null. */
	public <T> Set<T> getComponentsSubtype(Class<T> type) {
		return getComponentsSubtype(type, false);
	}

	/**
	 * The children that are instances of the given type, in insertion order; never null. With
	 * {@code recursive} the whole subtree is searched (a match's own children too).
	 */
	public <T> Set<T> getComponentsSubtype(Class<T> type, boolean recursive) {
		// A set, so a component reached twice in a recursive search appears once.
		Set<T> result = new LinkedHashSet<T>();
		collectSubtype(type, recursive, result);
		return result;
	}

	/** The children searched by {@link #getComponentsSubtype(Class, boolean)}. */
	protected Collection<Component> getSearchedChildren() {
		return getComponents();
	}

	private <T> void collectSubtype(Class<T> type, boolean recursive, Set<T> result) {
		for (Component c : getSearchedChildren()) {
			if (type.isInstance(c)) {
				result.add(type.cast(c));
			}
			if (recursive) {
				// Descends into every child, matching or not, through that child's own
				// getSearchedChildren.
				c.collectSubtype(type, true, result);
			}
		}
	}

	/** Records a reference to another component by its type and identifier (once each). */
	public void addRefIdentifier(Component ref) {
		// Null references and references without an identifier are ignored.
		if (ref == null || ref.getIdentifier() == null) {
			return;
		}
		if (refIdentifiers == null) {
			refIdentifiers = new LinkedHashMap<String, Set<String>>();
		}
		// Keyed by the reference's runtime simple class name. The TreeSet keeps each type's
		// identifiers sorted and unique.
		refIdentifiers.computeIfAbsent(ref.classType, k -> new TreeSet<String>()).add(ref.getIdentifier());
	}

	/** @return the events, or null when there are none */
	public List<Events> getEvents() {
		return events;
	}

	public void addEvents(Events event) {
		if (event == null) {
			return;
		}
		if (events == null) {
			events = new ArrayList<Events>();
		}
		events.add(event);
	}

	public void addAllEvents(Collection<? extends Events> toAdd) {
		if (toAdd != null) {
			for (Events e : toAdd) {
				addEvents(e);
			}
		}
	}

	public void clearEvents() {
		// Back to null rather than an empty list, so getEvents reports none.
		events = null;
	}

	public List<ValueDescState> getStates() {
		return states;
	}

	public void addState(ValueDescState state) {
		if (state == null) {
			return;
		}
		if (states == null) {
			states = new ArrayList<ValueDescState>();
		}
		states.add(state);
	}

	public void addStates(Collection<? extends ValueDescState> toAdd) {
		if (toAdd != null) {
			for (ValueDescState s : toAdd) {
				addState(s);
			}
		}
	}

	/**
	 * A deep copy of the component that keeps only its type, identifier and the named fields;
	 * every other field is cleared (children become an empty set unless "components" is named).
	 */
	public static Component getDeepCopyWithOnlyIdentifier(Component component, String[] fieldsToKeep) {
		if (component == null) {
			return null;
		}
		Component copy;
		try {
			copy = (Component) GeneralUtils.getDeepClone(component);
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("Deep copy of " + component.classType + " failed", e);
		}
		// identifier, identifierVersion and classType are always kept. A null fieldsToKeep keeps
		// only these.
		Set<String> keep = new HashSet<String>(Arrays.asList(fieldsToKeep == null ? new String[0] : fieldsToKeep));
		keep.add("identifier");
		keep.add("identifierVersion");
		keep.add("classType");
		// Walks up through the superclasses so inherited fields such as name and components are
		// cleared too.
		for (Class<?> c = copy.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				// Static fields belong to the class, and primitives cannot hold null, so both keep
				// their values. Names match in every class of the hierarchy.
				if (Modifier.isStatic(mod) || f.getType().isPrimitive() || keep.contains(f.getName())) {
					continue;
				}
				try {
					f.setAccessible(true);
					f.set(copy, null);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return copy;
	}
}
