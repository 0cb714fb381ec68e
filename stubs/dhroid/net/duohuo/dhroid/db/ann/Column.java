// Small replacement of the dhroid library's members that this app calls, written for this
// project (stubs/): marks a DhDB column; pk = true marks the primary key (a Long the database
// generates on save). name, when set, is the column's name instead of the field's.
package net.duohuo.dhroid.db.ann;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
	boolean pk() default false;

	String name() default "";
}
