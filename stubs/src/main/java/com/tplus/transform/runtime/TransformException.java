// Stand-in for the transform runtime's exception, which a plug-in's run may throw.
package com.tplus.transform.runtime;

public class TransformException extends Exception {
}
