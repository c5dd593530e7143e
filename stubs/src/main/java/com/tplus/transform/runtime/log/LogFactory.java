// Stand-in for the transform runtime's log factory: its logs write to the console.
package com.tplus.transform.runtime.log;

import com.tplus.transform.util.log.Log;

public class LogFactory {
	public static Log getRuntimeLog(String name) {
		return new Log(name);
	}
}
