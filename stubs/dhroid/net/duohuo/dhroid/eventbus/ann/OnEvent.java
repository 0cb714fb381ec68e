// Small replacement of the dhroid library's members that this app calls, written for this
// project (stubs/): marks a method boolean m(String) that EventInjectUtil registers for the
// event {@code name}; ui = true runs it on the main thread.
package net.duohuo.dhroid.eventbus.ann;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnEvent {
	String name();

	boolean ui() default false;
}
