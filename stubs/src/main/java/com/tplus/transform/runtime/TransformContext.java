// Stand-in for the transform runtime's context, handed to each plug-in's run: the plug-ins read nothing from it.
package com.tplus.transform.runtime;

public class TransformContext {
}
