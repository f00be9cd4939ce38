package eb.tresos.demxpath;

import dreisoft.tresos.datamodel2.api.model.DCtxt;
import dreisoft.tresos.datamodel2.api.model.xpath.AbstractXPathFunctions;
import dreisoft.tresos.datamodel2.api.model.xpath.CurrentContext;
import dreisoft.tresos.lib2.api.log.APIInvalidOperationException;

public class XPathFunctions extends AbstractXPathFunctions {

	// checks if a DID Class is referenced by a FreezeFrame Class
	public static Object DidClassVerify(CurrentContext context, Object o) throws APIInvalidOperationException {

	    DCtxt ctxt = context.getDCtxt();
		DCtxt node = toDCtxt(o);
		// True when some freeze frame class references this DID class by name.
		return DemCache.REF_DID_CLASS.get(ctxt).contains(node.getName());
	}

	// checks if an SPN Class is referenced by a FreezeFrame Class
    public static Object SPNClassVerify(CurrentContext context, Object o) throws APIInvalidOperationException {

		
        DCtxt ctxt = context.getDCtxt();
        DCtxt node = toDCtxt(o);
		return DemCache.REF_SPN_CLASS.get(ctxt).contains(node.getName());

    }

	// checks the freeze frame classes used by Demevent or DemEventCommonParamSet
    public static Object FreezeFrameClassVerify(CurrentContext context, Object o) throws APIInvalidOperationException {

		
        DCtxt ctxt = context.getDCtxt();

        DCtxt node = toDCtxt(o);
		return DemCache.REF_FREEZE_FRAME_CLASS.get(ctxt).contains(node.getName());
    }

	// checks the J1939 freeze frame classes used by Demevent or DemEventCommonParamSet
    public static Object J1939FreezeFrameClassVerify(CurrentContext context, Object o)
            throws APIInvalidOperationException {

		
        DCtxt ctxt = context.getDCtxt();
        DCtxt node = toDCtxt(o);
		return DemCache.REF_J1939_FREEZE_FRAME_CLASS.get(ctxt).contains(node.getName());
    }

	// checks if data element class is already used for fetching other parameter
	// DID,PID,SPN,InputVehicle Speed,TimeSinceEngineStart
    public static Object DataElementClassVerify(CurrentContext context, Object o) throws APIInvalidOperationException {


        DCtxt node = toDCtxt(o);
        DCtxt ctxt = context.getDCtxt();
		// Verify DataElement Class contains didclasses or SPN classes

		if (DemCache.REF_DID_DATA_ELEMENT_CLASS.get(ctxt).contains(node.getPath())
                || (DemCache.REF_PID_DATA_ELEMENT_CLASS.get(ctxt).contains(node.getPath()))
                || DemCache.REF_DATA_ELEMENT_CLASS.get(ctxt).contains(node.getPath())
                || DemCache.REF_SPN_DATA_ELEMENT_CLASS.get(ctxt).contains(node.getPath())) {

            return false;
        }

		// With centralized PID21 and PID31 handling the InputVehicleSpeed and TimeSinceEngineStart classes are not checked

        if (DemCache.OBD_CENTRALIZED_PID21_HANDLING.get(ctxt) && DemCache.OBD_CENTRALIZED_PID31_HANDLING.get(ctxt)) {
            return true;
        }

        // Otherwise a class chosen as OBD input vehicle speed or time since engine start counts as
        // already used.
        if (DemCache.OBD_INPUT_VEHICLE_SPEED.get(ctxt).equals(node.getName()) || DemCache.OBD_TIME_SINCE_ENGINE_START.get(ctxt).equals(node.getName())){
            return false;
		  }

		// If reached here, verification successful
        return true;

    }

	// checks if respective DTCClassRef is required for adding OBD DTCs attribute to DemDTC
    public static Object DTCClassVerify(CurrentContext context, Object o) throws APIInvalidOperationException {

        DCtxt ctxt = context.getDCtxt();
        DCtxt node = toDCtxt(o);
        // True when at least one event references a DTC class with this name.
        return DemCache.REF_DTC_CLASS.get(ctxt).containsKey(node.getName());
    }

	// checks if this DTCClassRef is used more than once and the referenced DTC class has a DemObdDTC
    public static Object DTCClassRefVerify(CurrentContext context, Object o) throws APIInvalidOperationException {

        DCtxt ctxt = context.getDCtxt();
        DCtxt node = toDCtxt(o);
        // isValidRef is tested first so getRef() is only reached for a resolving ref. The class
        // must be shared by more than one event and also have a DemObdDTC child.
        return node.ref.isValidRef() && DemCache.REF_DTC_CLASS.get(ctxt).get(node.ref.getRef().getName()) > 1 && ctxt.isExisting(node.ref.getRef().getPath() + "/DemObdDTC");

    }

	// counts number of evetns mapped to each DemOBDReadiness Group
    public static Object NumEventsInReadinessGroup(CurrentContext context, Object o) throws APIInvalidOperationException {

        // The node name must start with this 18-character prefix; shorter names make substring
        // throw. DemMaxNumEventsRdyCat becomes DEMMAXNUMEVENTSRDYCAT, then CAT, then the key
        // DEM_OBD_RDY_CAT.
        String COMMON_NAME_PART = "DemMaxNumEventsRdy";

        DCtxt ctxt = context.getDCtxt();
        DCtxt node = toDCtxt(o);
        String readinessGroupName = "DEM_OBD_RDY_";

        String paramName = node.getName().toUpperCase();
        paramName = paramName.substring(COMMON_NAME_PART.length(), paramName.length());
        readinessGroupName = readinessGroupName.concat(paramName);

        if (DemCache.REF_READINESS_GROUPS.get(ctxt).containsKey(readinessGroupName)) {
            return DemCache.REF_READINESS_GROUPS.get(ctxt).get(readinessGroupName);
        }

        // A readiness group that no counted event uses reports zero events.
        return 0;
    }
}
