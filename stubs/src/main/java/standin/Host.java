// Stand-in for the transform runtime's host: creates the plug-in class named by the first argument
// and calls its run with the other arguments, as String params in their order.
package standin;

import java.util.Arrays;

import com.tplus.transform.runtime.TransformContext;
import com.tplus.transform.runtime.handler.IInvokable;

public class Host {
	public static void main(String[] args) throws Exception {
		IInvokable invokable = (IInvokable) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		invokable.run(Arrays.copyOfRange(args, 1, args.length), new TransformContext());
	}
}
