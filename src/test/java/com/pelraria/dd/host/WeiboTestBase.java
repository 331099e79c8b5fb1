/*
 * Adds the micro-blog server to AppTestBase: it starts once per test class on a free port, each
 * provider's property points at its own path on that server, and the server is stopped after the
 * class.
 */
package com.pelraria.dd.host;

import org.junit.AfterClass;
import org.junit.Before;

import weibo.WeiboServer;

/**
 * AppTestBase with the micro-blog stand-in running and the app pointed at it.
 */
public abstract class WeiboTestBase extends AppTestBase {

	protected static WeiboServer ws;

	@Before
	public void startWeibo() throws Exception {
		// stopWeibo clears this after each class, so the next class starts a new server.
		if (ws == null) {
			ws = WeiboServer.start(0);
		}
		for (String s : new String[] { "tencent", "sina", "renren" }) {
			// Each provider gets a path such as /sina under the one server's URL.
			System.setProperty("dd." + s, ws.url() + "/" + s);
		}
	}

	@AfterClass
	public static void stopWeibo() {
		ws.stop();
		ws = null;
	}
}
