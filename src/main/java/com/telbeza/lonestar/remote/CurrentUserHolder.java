/*
 * Keeps one process-wide User behind synchronized static accessors; the getter creates an empty
 * User whenever none is set, so it never returns null.
 */
package com.telbeza.lonestar.remote;

import android.content.Context;

import com.telbeza.lonestar.repository.models.User;

public class CurrentUserHolder {
	
	private static User currentUser = null;
	
	public synchronized static User getCurrentUser(Context context) {
		if (currentUser == null) {
			currentUser = new User();
		}
		return currentUser;
	}
	
	public synchronized static void setCurrentUser(User user) {
		CurrentUserHolder.currentUser = user;
	}

}
