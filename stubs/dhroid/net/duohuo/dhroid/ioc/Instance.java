// Small replacement of the dhroid library's members that this app calls, written for this
// project (stubs/): one binding of an implementation class to the type it is asked for by.
package net.duohuo.dhroid.ioc;

public class Instance {
	public enum InstanceScope {
		/** One shared instance (the default). */
		SCOPE_SINGLETON,
		/** A new instance on every get. */
		SCOPE_PROTOTYPE
	}

	final Class<?> impl;
	volatile InstanceScope scope = InstanceScope.SCOPE_SINGLETON;

	Instance(Class<?> impl) {
		this.impl = impl;
	}

	/** Makes IocContainer answer requests for {@code type} with the implementation class. */
	public Instance to(Class<?> type) {
		IocContainer.getShare().bind(type, this);
		return this;
	}

	public Instance scope(InstanceScope scope) {
		this.scope = scope == null ? InstanceScope.SCOPE_SINGLETON : scope;
		return this;
	}
}
