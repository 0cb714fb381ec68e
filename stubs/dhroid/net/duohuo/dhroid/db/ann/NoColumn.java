// Small replacement of the dhroid library's members that this app calls, written for this
// project (stubs/): a field DhDB does not store.
package net.duohuo.dhroid.db.ann;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NoColumn {
}
