/*
 * Collects data from the Dem module configuration for the XPath check functions to consult. It
 * gathers the names or paths of classes that something references, two OBD data element class
 * short names, two OBD handling flags, and per-name usage counts for DTC classes and readiness
 * groups. Each public constant pairs a Cache with one private builder that takes a DCtxt, resolves
 * DemGeneral or the first DemConfigSet through fixed XPath strings, walks the relevant lists and
 * follows only references that report themselves valid. Builders share no mutable state, and each
 * one creates and returns a fresh collection. Some sets hold element names and others hold full
 * paths, so a lookup must use the same form that its builder stored.
 */
package eb.tresos.demxpath;

import dreisoft.tresos.datamodel2.api.model.Cache;
import dreisoft.tresos.datamodel2.api.model.DCtxt;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Holds no instance state: every member is static, and the builders are reached only through the
 * Cache constants below.
 */
public class DemCache {

    /**
     * Names (getName) of DID classes reached through any freeze frame class's DemDidClassRef list;
     * membership is tested by name.
     */
    public static final Cache<HashSet<String>> REF_DID_CLASS = new Cache<>(DemCache::buildRefDidClass);
    public static final Cache<HashSet<String>> REF_SPN_CLASS = new Cache<>(DemCache::buildRefSPNClass);
    /**
     * Unlike REF_SPN_CLASS, this set holds the full paths of data element classes referenced by
     * SPN classes, so membership must be tested with a node path.
     */
    public static final Cache<HashSet<String>> REF_SPN_DATA_ELEMENT_CLASS = new Cache<>(DemCache::buildRefSPNDataElementClass);
    /**
     * Names of the freeze frame classes referenced by events, plus the DemGeneral-level common and
     * UDS OBD references and, with development freeze frames enabled, the development class
     * references.
     */
    public static final Cache<HashSet<String>> REF_FREEZE_FRAME_CLASS = new Cache<>(DemCache::buildFreezeFrameClass);
    public static final Cache<HashSet<String>> REF_J1939_FREEZE_FRAME_CLASS = new Cache<>(DemCache::buildJ1939FreezeFrameClass);
    public static final Cache<HashSet<String>> REF_DATA_ELEMENT_CLASS = new Cache<>(DemCache::buildRefDataElementClass);
    public static final Cache<HashSet<String>> REF_DID_DATA_ELEMENT_CLASS = new Cache<>(DemCache::buildRefDidDataElementClass);
    public static final Cache<HashSet<String>> REF_PID_DATA_ELEMENT_CLASS = new Cache<>(DemCache::buildRefPidDataElementClass);
    /**
     * Short name of the data element class referenced for vehicle speed; it stays an empty string
     * when that reference is missing or invalid.
     */
    public static final Cache<String> OBD_INPUT_VEHICLE_SPEED = new Cache<>(DemCache::buildDataElementClass_OBDInputVehicleSpeed);
    public static final Cache<String> OBD_TIME_SINCE_ENGINE_START = new Cache<>(DemCache::buildDataElementClass_OBDTimeSinceEngineStart);
    /**
     * The builder returns a primitive boolean, which is autoboxed into the Cache's Boolean; it is
     * false when the parameter does not exist.
     */
    public static final Cache<Boolean> OBD_CENTRALIZED_PID31_HANDLING = new Cache<>(DemCache::buildDataElementClass_OBDCentralizedPID31Handling);
    public static final Cache<Boolean> OBD_CENTRALIZED_PID21_HANDLING = new Cache<>(DemCache::buildDataElementClass_OBDCentralizedPID21Handling);
    /**
     * Maps each DTC class short name to the number of events whose DemDTCClassRef points at it; a
     * class that no event references has no key rather than a zero entry.
     */
    public static final Cache<HashMap<String, Integer>> REF_DTC_CLASS = new Cache<>(DemCache::buildDTCClassRef);
    /**
     * Maps each readiness group value to the number of counted events; buildReadinessGroupRef
     * decides which events are skipped.
     */
    public static final Cache<HashMap<String, Integer>> REF_READINESS_GROUPS = new Cache<>(DemCache::buildReadinessGroupRef);

    /**
     * Both paths start from the first Dem module configuration, and DEM_CONFIG_SET_PATH takes only
     * the first entry of the DemConfigSet list, so every builder here reads just that one config
     * set.
     */
    private static final String DEM_GENERAL_PATH = "as:modconf('Dem')[1]/DemGeneral";
    private static final String DEM_CONFIG_SET_PATH = "as:modconf('Dem')[1]/DemConfigSet/eb-list::*[1]";


    // builds a list of all did class refernces
    private static HashSet<String> buildRefDidClass(DCtxt ctxt) {

        HashSet<String> refDidClassSet = new HashSet<String>();
        DCtxt demGeneral = ctxt.xpath.get(DEM_GENERAL_PATH);
        String freezeFrameClassPath = demGeneral.getPath() + "/DemFreezeFrameClass";
        // ctxt.any.getEntries returns the list entries under the given path; with no freeze frame
        // classes the loop does nothing and an empty set is returned.
        List<DCtxt> ffClassList = ctxt.any.getEntries(freezeFrameClassPath);
        for (DCtxt ffClassItr : ffClassList) {
            // DemDidClassRef is read as a reference list, so one freeze frame class can contribute
            // several DID class names.
            List<DCtxt> didClassRef = ctxt.ref.getEntries(ffClassItr.getPath() + "/DemDidClassRef");
            for (DCtxt didClassRefItr : didClassRef) {
                // Unset or dangling references are skipped, so getRef is called only on valid
                // ones.
                if (didClassRefItr.ref.isValidRef()) {
                    DCtxt refDidClass = didClassRefItr.ref.getRef();
                    // Duplicates collapse in the HashSet: two freeze frame classes that both
                    // reference DID class D add D only once.
                    refDidClassSet.add(refDidClass.getName());
                }
            }
        }
        return refDidClassSet;
    }

    // builds a list of all SPN class refernces
    private static HashSet<String> buildRefSPNClass(DCtxt ctxt) {

        HashSet<String> refSPNClassSet = new HashSet<String>();
        DCtxt demGeneral = ctxt.xpath.get(DEM_GENERAL_PATH);
        String j1939FreezeFrameClassPath = demGeneral.getPath() + "/DemJ1939FreezeFrameClass";
        List<DCtxt> ffClassList = ctxt.any.getEntries(j1939FreezeFrameClassPath);
        for (DCtxt ffClassItr : ffClassList) {
            // Same walk as the DID builder, but over J1939 freeze frame classes and their
            // DemSPNClassRef lists.
            List<DCtxt> spnClassRef = ctxt.ref.getEntries(ffClassItr.getPath() + "/DemSPNClassRef");
            for (DCtxt spnClassRefItr : spnClassRef) {
                if (spnClassRefItr.ref.isValidRef()) {
                    DCtxt refSPNClass = spnClassRefItr.ref.getRef();
                    refSPNClassSet.add(refSPNClass.getName());
                }
            }
        }
        return refSPNClassSet;

    }

    // builds a lilst of all references DataElementClasses for SPNS
    private static HashSet<String> buildRefSPNDataElementClass(DCtxt ctxt) {
        HashSet<String> spnDataElementClassRef = new HashSet<String>();

        // Get the DemGeneral context
        DCtxt demGeneral = ctxt.xpath.get(DEM_GENERAL_PATH);

        // Get path for all DemSPNClass entries

        String spnClassPath = demGeneral.getPath() + "/DemSPNClass";
        List<DCtxt> spnClassList = ctxt.any.getEntries(spnClassPath);

        for (DCtxt spnClassItr : spnClassList) {

            String demSPNDataElementClassRefPath = spnClassItr.getPath() + "/DemSPNDataElementClassRef";
            // Each SPN class carries a single DemSPNDataElementClassRef, which is checked by path
            // through ctxt.ref instead of by iterating a reference list as the DID and SPN class
            // builders do.
            if (ctxt.ref.isValidRef(demSPNDataElementClassRefPath)) {
                spnDataElementClassRef.add(ctxt.ref.getRef(demSPNDataElementClassRefPath).getPath());

            }
        }
        return spnDataElementClassRef;
    }

    // builds a list of all FreezeFrameClasses for FFRecord NumIds
    private static HashSet<String> buildFreezeFrameClass(DCtxt ctxt) {

        HashSet<String> freezeFrameClassRefSet = new HashSet<String>();

        // Development freeze frame support flag
        boolean devFFSupport = ctxt.xpath.get(DEM_GENERAL_PATH + "/DemDevFreezeFrameSupport").var.getBool();

        // Fetch DemConfigSet
        DCtxt configSet = ctxt.xpath.get(DEM_CONFIG_SET_PATH);

        // Get the DemGeneral context
        DCtxt demGeneral = ctxt.xpath.get(DEM_GENERAL_PATH);

        // Iterate all DemEvent Entries
        String eventParameterPath = configSet.getPath() + "/DemEventParameter";
        List<DCtxt> eventParameters = ctxt.any.getEntries(eventParameterPath);
        // Each event can add up to three names: its normal freeze frame class and, when the flag
        // is set, its development A and B classes; an event with no valid reference adds nothing.
        for(DCtxt  eventParameterItr : eventParameters) {

            String freezeFrameClassRefPath = eventParameterItr.getPath() + "/DemFreezeFrameClassRef";
            if (ctxt.ref.isValidRef(freezeFrameClassRefPath)) {
                // The target's name is stored, so lookups against this set test by name.
                freezeFrameClassRefSet.add(ctxt.ref.getRef(freezeFrameClassRefPath).getName());
            }

            if (devFFSupport) {
                // Get type of DevFFClassRef
                String devFreezeFrameAClassRefPath = eventParameterItr.getPath() + "/DemDevFreezeFrameAClassRef";
                if (ctxt.ref.isValidRef(devFreezeFrameAClassRefPath)) {
                    freezeFrameClassRefSet.add(ctxt.ref.getRef(devFreezeFrameAClassRefPath).getName());
                }
                String devFreezeFrameBClassRefPath = eventParameterItr.getPath() + "/DemDevFreezeFrameBClassRef";
                if (ctxt.ref.isValidRef(devFreezeFrameBClassRefPath)) {
                    freezeFrameClassRefSet.add(ctxt.ref.getRef(devFreezeFrameBClassRefPath).getName());
                }

            }
	    }
	    String commonFFDataClassRefPath = demGeneral.getPath() + "/DemCommonFFDataClassRef";

        // Because && short-circuits, isValidRef runs only when the optional reference node exists.
        if (ctxt.isExisting(commonFFDataClassRefPath) && ctxt.ref.isValidRef(commonFFDataClassRefPath)) {
            freezeFrameClassRefSet.add(ctxt.ref.getRef(commonFFDataClassRefPath).getName());
        }

        // The UDS OBD freeze frame class reference is optional and is added whatever the
        // development flag says.
        String udsOBDFreezeFrameClassRefPath = demGeneral.getPath() + "/DemUDSOBDFreezeFrameClassRef";

        if (ctxt.isExisting(udsOBDFreezeFrameClassRefPath) && ctxt.ref.isValidRef(udsOBDFreezeFrameClassRefPath)) {
            freezeFrameClassRefSet.add(ctxt.ref.getRef(udsOBDFreezeFrameClassRefPath).getName());
        }

        // The common development A class is added only when development freeze frame support is
        // on.
        if (devFFSupport) {
            String commonFFDataDevAClassRefPath = demGeneral.getPath() + "/DemCommonFFDataDevAClassRef";
            if (ctxt.isExisting(commonFFDataDevAClassRefPath) && ctxt.ref.isValidRef(commonFFDataDevAClassRefPath)) {
                freezeFrameClassRefSet.add(ctxt.ref.getRef(commonFFDataDevAClassRefPath).getName());
            }
        }
        return freezeFrameClassRefSet;
    }



	// builds a list of all J1939 FreezeFrameClasses referenced by events
	private static HashSet<String> buildJ1939FreezeFrameClass(DCtxt ctxt) {

        HashSet<String> j1939freezeFrameClassRefSet = new HashSet<String>();

        // J1939 freeze frame support flag
        boolean j1939FFSupport = ctxt.xpath.get(DEM_GENERAL_PATH + "/DemGeneralJ1939/DemJ1939FreezeFrameSupport").var.getBool();

        // Fetch DemConfigSet
        DCtxt configSet = ctxt.xpath.get(DEM_CONFIG_SET_PATH);

        // Iterate all DemEvent Entries
        String eventParameterPath = configSet.getPath() + "/DemEventParameter";
        List<DCtxt> eventParameters = ctxt.any.getEntries(eventParameterPath);

        // With the flag off the set stays empty even when events carry J1939 references, so every
        // membership test on it is false.
        if (j1939FFSupport) {
            for(DCtxt  eventParameterItr : eventParameters) {
                String freezeFrameClassRefPath = eventParameterItr.getPath() + "/DemJ1939FreezeFrameClassRef";
                if (ctxt.ref.isValidRef(freezeFrameClassRefPath)) {
                    j1939freezeFrameClassRefSet.add(ctxt.ref.getRef(freezeFrameClassRefPath).getName());
                }
            }
        }
        return j1939freezeFrameClassRefSet;

	}


    // Builds a list of all reference DataElementClasses required for Extended Data Record Classes
    private static HashSet<String> buildRefDataElementClass(DCtxt ctxt) {

        HashSet<String> dataElementClassRef = new HashSet<String>();

        // Get the DemGeneral context
        DCtxt demGeneral = ctxt.xpath.get(DEM_GENERAL_PATH);
        String extendedDataRecordClassPath = demGeneral.getPath() + "/DemExtendedDataRecordClass";
        List<DCtxt> extendedDataRecordClassList = ctxt.any.getEntries(extendedDataRecordClassPath);

        for (DCtxt extendedDataRecordClassItr : extendedDataRecordClassList) {
            // DemDataElementClassRef is a reference list, so one extended data record class can
            // contribute several paths.
            List<DCtxt> dataElementClassRefList = ctxt.ref.getEntries(extendedDataRecordClassItr.getPath() + "/DemDataElementClassRef");

            for (DCtxt dataElementClassRefItr : dataElementClassRefList ) {
                if (dataElementClassRefItr.ref.isValidRef()) {

                    // Extended-record, DID, PID and SPN data element sets store full paths, not
                    // names. Callers must match these against paths, not against a plain name set.
                    dataElementClassRef.add(dataElementClassRefItr.ref.getRef().getPath());
                }
            }
        }
        return dataElementClassRef;
    }

	// builds a list of all reference DataElementClassesi required for DID Classes
    private static HashSet<String> buildRefDidDataElementClass(DCtxt ctxt) {

        HashSet<String> didDataElementClassRef = new HashSet<String>();

        // Get the DemGeneral context
        DCtxt demGeneral = ctxt.xpath.get(DEM_GENERAL_PATH);
        String didClassPath = demGeneral.getPath() + "/DemDidClass";

        List<DCtxt> didClassList = ctxt.any.getEntries(didClassPath);

        for (DCtxt didClassItr : didClassList ) {

            // Same list-of-references pattern as for extended data records, here per DID class
            // under DemGeneral.
            List<DCtxt> didDataElementClassRefList = ctxt.ref.getEntries(didClassItr.getPath() + "/DemDidDataElementClassRef");

            for (DCtxt didDataElementClassRefItr : didDataElementClassRefList ) {
                if (didDataElementClassRefItr.ref.isValidRef()) {

                    didDataElementClassRef.add(didDataElementClassRefItr.ref.getRef().getPath());

                }
            }
        }
        return didDataElementClassRef;
    }

	// builds a list of all reference DataElementClasses required for PID Classes
    private static HashSet<String> buildRefPidDataElementClass(DCtxt ctxt) {

        HashSet<String> pidDataElementClassRef = new HashSet<String>();

        // Fetch DemConfigSet
        DCtxt configSet = ctxt.xpath.get(DEM_CONFIG_SET_PATH);

        // Get path for all DemPidClass entries
        String pidClassPath = configSet.getPath() + "/DemPidClass";

        // Only this builder guards its list with isExisting; when DemPidClass is absent, the empty
        // set is returned.
        if (ctxt.isExisting(pidClassPath)) {

            List<DCtxt> pidClassList = ctxt.any.getEntries(pidClassPath);

            for (DCtxt pidClassItr : pidClassList ) {

                // PID data elements are sub-containers that each hold one class reference, hence
                // any.getEntries followed by a reference check for each element.
                List<DCtxt> pidDataElementList = ctxt.any.getEntries(pidClassItr.getPath() + "/DemPidDataElement");

                for (DCtxt pidDataElementItr : pidDataElementList) {
                    String pidDataElementItrPath = pidDataElementItr.getPath() + "/DemPidDataElementClassRef";

                    if (ctxt.ref.isValidRef(pidDataElementItrPath)) {

                        pidDataElementClassRef.add(ctxt.ref.getRef(pidDataElementItrPath).getPath());
                    }
                }
            }
        }
        return pidDataElementClassRef;
    }

	// builds the OBD Input Vehicle Speed DataElementClass shortName
    private static String buildDataElementClass_OBDInputVehicleSpeed (DCtxt ctxt) {

        String obdInputVehicleSpeed = "";

        // Get the DemGeneral context
        DCtxt demGeneral = ctxt.xpath.get(DEM_GENERAL_PATH);

        String obdInputVehicleSpeedPath = demGeneral.getPath() + "/DemGeneralOBD/DemOBDInputVehicleSpeed";

        if (ctxt.isExisting(obdInputVehicleSpeedPath) && ctxt.ref.isValidRef(obdInputVehicleSpeedPath)) {
            // getShortName is used here, whereas the set builders above store getName or getPath.
            obdInputVehicleSpeed = ctxt.ref.getRef(obdInputVehicleSpeedPath).getShortName();
        }

        return obdInputVehicleSpeed;
    }

	// builds the OBD Time Since Engine Start DataElementClass shortName
    private static String buildDataElementClass_OBDTimeSinceEngineStart (DCtxt ctxt) {

        String obdTimeSinceEngineStart = "";

        //Get the DemGeneral context
        DCtxt demGeneral = ctxt.xpath.get(DEM_GENERAL_PATH);

        String obdTimeSinceEngineStartPath = demGeneral.getPath() + "/DemGeneralOBD/DemOBDTimeSinceEngineStart";

        // Same guard as the vehicle speed builder: if the reference does not exist or is invalid,
        // the result stays empty.
        if (ctxt.isExisting(obdTimeSinceEngineStartPath) && ctxt.ref.isValidRef(obdTimeSinceEngineStartPath)) {
            obdTimeSinceEngineStart = ctxt.ref.getRef(obdTimeSinceEngineStartPath).getShortName();
        }

        return obdTimeSinceEngineStart;
    }

	// builds bollean value for PID31 handling
    private static boolean buildDataElementClass_OBDCentralizedPID31Handling (DCtxt ctxt) {

        boolean obdCentralizedPID31Handling = false;

        //Get the DemGeneral context
        DCtxt demGeneral = ctxt.xpath.get(DEM_GENERAL_PATH);
        String obdCentralizedPID31HandlingPath = demGeneral.getPath() + "/DemGeneralOBD/DemOBDCentralizedPID31Handling";

        // A missing parameter leaves the result false.
        if(ctxt.isExisting(obdCentralizedPID31HandlingPath)) {

            obdCentralizedPID31Handling = ctxt.any.get(obdCentralizedPID31HandlingPath).var.getBool();
        }

        return obdCentralizedPID31Handling;
    }

	// builds bollean value for PID21 handling
    private static boolean buildDataElementClass_OBDCentralizedPID21Handling(DCtxt ctxt) {

        boolean obdCentralizedPID21Handling = false;

        //  Get the DemGeneral context
        DCtxt demGeneral = ctxt.xpath.get(DEM_GENERAL_PATH);
        String obdCentralizedPID21HandlingPath = demGeneral.getPath() + "/DemGeneralOBD/DemOBDCentralizedPID21Handling";

        // Mirrors the PID31 builder for the PID21 parameter.
        if (ctxt.isExisting(obdCentralizedPID21HandlingPath)) {

            obdCentralizedPID21Handling = ctxt.any.get(obdCentralizedPID21HandlingPath).var.getBool();
        }

        return obdCentralizedPID21Handling;
    }

	// builds a hashmap of DTCClassRefs
    private static  HashMap<String, Integer> buildDTCClassRef(DCtxt ctxt) {
        HashMap<String, Integer> dtcClassRef = new HashMap<String, Integer>();

        // Get the whole DemConfigSet context
        DCtxt demConfigSetCtx = ctxt.xpath.get(DEM_CONFIG_SET_PATH);

        // Iterate the DemEvent List
        String eventParameterPath = demConfigSetCtx.getPath() + "/DemEventParameter";
        List<DCtxt> eventParameterList = ctxt.any.getEntries(eventParameterPath);

        // Example: if events E1 and E2 reference class C and E3 references D, the loop yields C=2
        // and D=1; events without a valid reference are not counted.
        for (DCtxt eventParameterItr : eventParameterList) {	
            // Check if valid reference exists for DemDTCClassRef
            String dtcClassRefPath = eventParameterItr.getPath() + "/DemDTCClassRef";
            if (ctxt.ref.isValidRef(dtcClassRefPath)) {

                // If yes, fetch reference context
                String name = ctxt.ref.getRef(dtcClassRefPath).getShortName();

                // Check if an entry for this exists in dtcClassRef hashmap.
				Integer freq = dtcClassRef.get(name);
                // A null freq marks the first occurrence, so stored counts start at 1 and no key
                // is ever stored with zero.
                if (freq == null) {
                    // Create new entry if it doesn't exist
                    dtcClassRef.put(name, 1);
                } else {
                    // Increment frequency counter if an entry exists
                    dtcClassRef.put(name, freq + 1);
                }
            }
        }
        return dtcClassRef;
    }

	// builds hashmap of readiness groups
    private static HashMap<String, Integer> buildReadinessGroupRef(DCtxt ctxt) {
        HashMap<String, Integer> rgRef = new HashMap<String, Integer>();

        // Get the whole DemConfigSet context
        DCtxt demConfigSetCtx = ctxt.xpath.get(DEM_CONFIG_SET_PATH);

        // Iterate the DemEvent List
        String eventParameterPath = demConfigSetCtx.getPath() + "/DemEventParameter";
        List<DCtxt> eventParameterList = ctxt.any.getEntries(eventParameterPath);

        for (DCtxt eventParameterItr : eventParameterList) {

            // Get path for this event
            String eventPath = eventParameterItr.getPath();

            // Check for inheritance for OBD Readiness Group
            String cmbEventPath = eventPath + "/DemEvtCmbCommonParamMaster";
            // An event is counted when it has no DemEvtCmbCommonParamMaster parameter or when that
            // parameter is true; an event whose master flag exists and is false is skipped.
            if(!(ctxt.isExisting(cmbEventPath)) || ctxt.any.get(cmbEventPath).var.getBool()) {

                // Fetch configured RG for this event
                String rgRefPath = eventPath + "/DemEventClass/DemEventOBDReadinessGroup";

                if (ctxt.isExisting(rgRefPath)) {
                    // The key is the parameter's string value, not a resolved reference. Example:
                    // two counted events with the same value give that key a count of 2, while an
                    // event lacking DemEventClass/DemEventOBDReadinessGroup adds no key.
                    String rgName = ctxt.any.get(rgRefPath).var.getString();
                    // Check if an entry for this exists in rgRef hashmap.
                    Integer freq = rgRef.get(rgName);
                    // Same first-occurrence counting as the DTC class map: a new key starts at 1,
                    // and an existing key is incremented.
                    if (freq == null) {
                        // Create new entry if it doesn't exist
                        rgRef.put(rgName, 1);
                    } else {
                        // Increment frequency counter if an entry exists
                        rgRef.put(rgName, freq + 1);
                    }

                }
            }
        }
        return rgRef;
    }
}
