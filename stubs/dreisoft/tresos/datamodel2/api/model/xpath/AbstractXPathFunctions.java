// Stand-in for the host configuration tool: the base class of a plug-in's XPath functions.
package dreisoft.tresos.datamodel2.api.model.xpath;

import dreisoft.tresos.datamodel2.api.model.DCtxt;
import dreisoft.tresos.lib2.api.log.APIInvalidOperationException;

public abstract class AbstractXPathFunctions {

    // returns the configuration node that the host passed as an argument
    public static DCtxt toDCtxt(Object o) throws APIInvalidOperationException {
        if (o instanceof DCtxt) {
            return (DCtxt) o;
        }
        throw new APIInvalidOperationException("not a configuration node: " + o);
    }
}
