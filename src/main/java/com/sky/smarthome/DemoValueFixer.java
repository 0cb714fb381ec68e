package com.sky.smarthome;

import net.duohuo.dhroid.adapter.ValueFix;

/**
 * Bound to ValueFix in ApplicationEx. ValueFix declares nothing, so there is nothing to fix.
 */
public class DemoValueFixer implements ValueFix {
}
