// Stand-in for the transform runtime's plug-in type: the runtime creates the class and calls run.
package com.tplus.transform.runtime.handler;

import com.tplus.transform.runtime.TransformContext;
import com.tplus.transform.runtime.TransformException;

public interface IInvokable {
	Object run(Object[] params, TransformContext context) throws TransformException;
}
