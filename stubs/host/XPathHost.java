// Stand-in for the host configuration tool: does the host's part for one XPath function. It loads a
// configuration, calls the function of XPathFunctions on each node path with that node as context
// and argument, and prints one line "<node path>: <result>" per path.
package host;

import dreisoft.tresos.datamodel2.api.model.DCtxt;
import dreisoft.tresos.datamodel2.api.model.xpath.CurrentContext;
import eb.tresos.demxpath.XPathFunctions;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

public class XPathHost {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("usage: host.XPathHost <configuration.xml> <function> <node path>...");
            System.exit(2);
        }
        DCtxt configuration;
        try (InputStream in = new FileInputStream(args[0])) {
            configuration = DCtxt.load(in);
        }
        Method function;
        try {
            function = XPathFunctions.class.getMethod(args[1], CurrentContext.class, Object.class);
        } catch (NoSuchMethodException e) {
            System.out.println("unknown function: " + args[1]);
            System.exit(1);
            return;
        }
        for (int i = 2; i < args.length; i++) {
            DCtxt node = configuration.any.get(args[i]);
            if (node == null) {
                System.out.println(args[i] + ": no node at this path");
                System.exit(1);
            }
            System.out.println(args[i] + ": " + function.invoke(null, new CurrentContext(node), node));
        }
    }
}
