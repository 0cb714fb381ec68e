// Small replacement of the dhroid library's members that this app calls, written for this
// project (stubs/): hands out one shared instance per class, following Ioc bindings, and fills
// the @Inject fields of each instance it creates. Thread-safe.
package net.duohuo.dhroid.ioc;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public final class IocContainer {
	private static final IocContainer SHARE = new IocContainer();

	private final Map<Class<?>, Instance> bindings = new HashMap<>();
	private final Map<Class<?>, Object> singletons = new HashMap<>();

	private IocContainer() {
	}

	public static IocContainer getShare() {
		return SHARE;
	}

	synchronized void bind(Class<?> type, Instance instance) {
		bindings.put(type, instance);
	}

	/**
	 * Drops every shared instance (bindings stay), closing those that are Closeable; see
	 * Dhroid.init.
	 */
	public synchronized void clearInstances() {
		for (Object instance : singletons.values()) {
			if (instance instanceof Closeable) {
				try {
					((Closeable) instance).close();
				} catch (IOException | RuntimeException e) {
					// dropped anyway
				}
			}
		}
		singletons.clear();
	}

	/** The shared instance for {@code type} (or a new one for a prototype-scoped binding). */
	@SuppressWarnings("unchecked")
	public synchronized <T> T get(Class<T> type) {
		Instance binding = bindings.get(type);
		Class<?> impl = binding != null ? binding.impl : type;
		boolean singleton = binding == null
				|| binding.scope == Instance.InstanceScope.SCOPE_SINGLETON;
		if (singleton) {
			Object existing = singletons.get(impl);
			if (existing != null) {
				return (T) existing;
			}
		}
		if (impl.isInterface() || Modifier.isAbstract(impl.getModifiers())) {
			throw new IllegalStateException("IocContainer: nothing bound to " + type.getName());
		}
		Object created;
		try {
			Constructor<?> constructor = impl.getDeclaredConstructor();
			constructor.setAccessible(true);
			created = constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("IocContainer: cannot create " + impl.getName(), e);
		}
		if (singleton) {
			// Stored before injection so that two classes injecting each other do not loop.
			singletons.put(impl, created);
		}
		InjectUtil.inject(created);
		return (T) created;
	}
}
