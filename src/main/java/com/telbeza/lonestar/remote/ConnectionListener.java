package com.telbeza.lonestar.remote;

/**
 * Told by TitleManagerConnection when the title service binding comes up and when it goes away.
 */
public interface ConnectionListener {

	void onConnected();

	void onDisconnected();
}
