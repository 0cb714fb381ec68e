// Small replacement of the dhroid library's members that this app calls, written for this
// project (stubs/): the value fixer type the app binds (DemoValueFixer); nothing calls it.
package net.duohuo.dhroid.adapter;

public interface ValueFix {
}
