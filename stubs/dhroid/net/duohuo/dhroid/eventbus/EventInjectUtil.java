// Small replacement of the dhroid library's members that this app calls, written for this
// project (stubs/): registers an object's @OnEvent methods with the shared EventBus, and
// removes them again.
package net.duohuo.dhroid.eventbus;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import net.duohuo.dhroid.eventbus.ann.OnEvent;
import net.duohuo.dhroid.ioc.IocContainer;

public final class EventInjectUtil {
	private EventInjectUtil() {
	}

	/** (Re)registers every @OnEvent method of obj, its superclasses' included, once each. */
	public static void inject(Object obj) {
		EventBus bus = IocContainer.getShare().get(EventBus.class);
		bus.unregister(obj);
		Set<String> seen = new HashSet<>();
		for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			String cn = c.getName();
			if (cn.startsWith("android.") || cn.startsWith("java.")) {
				break;
			}
			for (Method m : c.getDeclaredMethods()) {
				OnEvent ann = m.getAnnotation(OnEvent.class);
				if (ann == null) {
					continue;
				}
				// An overriding method stands for the one it overrides.
				String signature = m.getName() + java.util.Arrays.toString(m.getParameterTypes());
				if (!seen.add(signature)) {
					continue;
				}
				bus.register(ann.name(), obj, m, ann.ui());
			}
		}
	}

	/** Removes every registration of obj. */
	public static void unInject(Object obj) {
		IocContainer.getShare().get(EventBus.class).unregister(obj);
	}
}
