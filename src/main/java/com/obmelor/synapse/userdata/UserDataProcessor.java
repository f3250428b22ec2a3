/*
 * Callback applied to one UserData object; it may throw any Exception.
 */
package com.obmelor.synapse.userdata;

public interface UserDataProcessor {
	public void process(UserData ud) throws Exception;
}
