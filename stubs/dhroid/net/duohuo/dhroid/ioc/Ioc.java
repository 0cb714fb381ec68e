// Small replacement of the dhroid library's members that this app calls, written for this
// project (stubs/): Ioc.bind(Impl.class).to(Iface.class).scope(...).
package net.duohuo.dhroid.ioc;

public final class Ioc {
	private Ioc() {
	}

	public static Instance bind(Class<?> impl) {
		Instance instance = new Instance(impl);
		// The implementation class also answers for itself.
		IocContainer.getShare().bind(impl, instance);
		return instance;
	}
}
