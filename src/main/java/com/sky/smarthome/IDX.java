/*
 * Package-private holder of a single mutable int that can be shared and updated.
 */
package com.sky.smarthome;

class IDX{
	int idx;
}
