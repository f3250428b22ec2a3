/*
 * Creates a UserDataEntry or a UserData instance for a given name.
 */
package com.obmelor.synapse.userdata;

interface UserDataFactory {
	UserDataEntry createEntryInstance(String name);
	UserData createDataInstance(String name);
}
