// Small replacement of the dhroid library's members that this app calls, written for this
// project (stubs/): marks an Activity field to be found by id after setContentView; when click
// is set, a click on the view calls that method of the activity with the View.
package net.duohuo.dhroid.ioc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectView {
	int id();

	String click() default "";
}
