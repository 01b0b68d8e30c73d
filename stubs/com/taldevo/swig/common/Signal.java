// Stand-in for the native core's signal type (boost::signals2 behind SWIG): slots are kept in
// connection order and call(...) runs each one through its public call method of that arity.
package com.taldevo.swig.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Signal<S> {
	private final List<S> slots = new CopyOnWriteArrayList<>();

	public SignalConnection connect(S slot) {
		slots.add(slot);
		return new SignalConnection(this, slot);
	}

	public void disconnect_all_slots() {
		slots.clear();
	}

	public List<S> getSlots() {
		return new ArrayList<>(slots);
	}

	boolean remove(Object slot) {
		return slots.remove(slot);
	}

	public void call(Object... args) {
		if (args == null) {
			args = new Object[] {null};
		}
		for (S slot : getSlots()) {
			try {
				findCall(slot.getClass(), args.length).invoke(slot, args);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException) throw (RuntimeException) cause;
				if (cause instanceof Error) throw (Error) cause;
				throw new RuntimeException(cause);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static Method findCall(Class<?> type, int arity) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			if (!Modifier.isPublic(c.getModifiers())) continue;
			for (Method m : c.getMethods()) {
				if (m.getName().equals("call") && m.getParameterCount() == arity) return m;
			}
		}
		throw new IllegalArgumentException(type.getName() + " has no call method taking " + arity + " arguments");
	}
}
