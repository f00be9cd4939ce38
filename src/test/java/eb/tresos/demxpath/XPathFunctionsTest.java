/*
 * Checks the functions of XPathFunctions by loading a configuration, either the sample file or XML
 * assembled from strings, finding one node by its path and passing that node both as
 * CurrentContext and as argument, as XPathHost does. The ctr and param helpers nest container and
 * parameter elements, and configuration places its first string under /Dem/DemGeneral and its
 * second under /Dem/DemConfigSet/Set. The first group of tests checks one result per job on the
 * sample. The later tests each pin one rule with a minimal configuration and compare a Boolean or
 * a count with the expected value.
 */
package eb.tresos.demxpath;

import static org.junit.Assert.assertEquals;

import dreisoft.tresos.datamodel2.api.model.DCtxt;
import dreisoft.tresos.datamodel2.api.model.xpath.CurrentContext;
import dreisoft.tresos.lib2.api.log.APIInvalidOperationException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

// Calls each function as the host does: a loaded configuration, a CurrentContext of a node, and the node.
public class XPathFunctionsTest {

    /**
     * G is DemGeneral in both kinds of configuration. SET is the one config set that
     * configuration() builds, while SAMPLE_SET is the config set inside the sample file, so the
     * two are not interchangeable.
     */
    private static final String G = "/Dem/DemGeneral";
    private static final String SET = "/Dem/DemConfigSet/Set";
    private static final String SAMPLE_SET = "/Dem/DemConfigSet/DemConfigSet_0";

    /**
     * Has the same parameters that XPathHost looks up by reflection, (CurrentContext, Object), so
     * each function can be passed as a method reference that may throw the host's checked
     * exception.
     */
    interface Function {
        Object call(CurrentContext context, Object o) throws APIInvalidOperationException;
    }

    private static Object run(Function function, DCtxt configuration, String path) throws Exception {
        // any.get returns null when no node has this path, and that null is passed on unchanged as
        // both context node and argument.
        DCtxt node = configuration.any.get(path);
        return function.call(new CurrentContext(node), node);
    }

    private static DCtxt sample() throws Exception {
        // The path is relative to the working directory. Each call parses the file again and
        // yields a new root, so anything kept per root, as Cache does, is built afresh for every
        // test.
        try (InputStream in = new FileInputStream("stubs/sample-config.xml")) {
            return DCtxt.load(in);
        }
    }

    // a configuration with the given content of DemGeneral and of the one config set
    private static DCtxt configuration(String general, String configSet) throws Exception {
        // The document element has no name and is not part of any path, so Dem is the first step.
        // The single lst entry is named Set, giving /Dem/DemConfigSet/Set. Names and values are
        // joined in raw, so a quote or angle bracket in them would break the XML.
        String xml = "<configuration><ctr name='Dem'><ctr name='DemGeneral'>" + general
                + "</ctr><lst name='DemConfigSet'><ctr name='Set'>" + configSet + "</ctr></lst></ctr></configuration>";
        return DCtxt.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Children keep the order given here, which DCtxt keeps for getEntries; for example, ctr("A",
     * ctr("B")) yields a node whose path ends in /A/B.
     */
    private static String ctr(String name, String... children) {
        return "<ctr name='" + name + "'>" + String.join("", children) + "</ctr>";
    }

    // a parameter or a reference: the value is its value or its target path
    private static String param(String name, String value) {
        // A value is read as a reference only by the reader: ref.getRef resolves it as a path,
        // while var.getBool parses it, so "false" and a target path are written the same way.
        return "<param name='" + name + "' value='" + value + "'/>";
    }

    // one job each, on the sample configuration

    @Test
    public void didClassVerify() throws Exception {
        // The expected results rest on what the sample file references: DidOdometer is expected to
        // be in use and DidUnused not.
        assertEquals(true, run(XPathFunctions::DidClassVerify, sample(), G + "/DemDidClass/DidOdometer"));
        assertEquals(false, run(XPathFunctions::DidClassVerify, sample(), G + "/DemDidClass/DidUnused"));
    }

    @Test
    public void spnClassVerify() throws Exception {
        assertEquals(true, run(XPathFunctions::SPNClassVerify, sample(), G + "/DemSPNClass/SpnSpeed"));
        assertEquals(false, run(XPathFunctions::SPNClassVerify, sample(), G + "/DemSPNClass/SpnUnused"));
    }

    @Test
    public void freezeFrameClassVerify() throws Exception {
        assertEquals(true, run(XPathFunctions::FreezeFrameClassVerify, sample(), G + "/DemFreezeFrameClass/FreezeFrameOdometer"));
    }

    @Test
    public void j1939FreezeFrameClassVerify() throws Exception {
        assertEquals(true, run(XPathFunctions::J1939FreezeFrameClassVerify, sample(), G + "/DemJ1939FreezeFrameClass/J1939FreezeFrameSpeed"));
    }

    // the sample has no DemPidClass
    @Test
    public void dataElementClassVerify() throws Exception {
        assertEquals(true, run(XPathFunctions::DataElementClassVerify, sample(), G + "/DemDataElementClass/Spare"));
    }

    @Test
    public void dtcClassVerify() throws Exception {
        assertEquals(true, run(XPathFunctions::DTCClassVerify, sample(), SAMPLE_SET + "/DemDTCClass/DtcObd"));
        assertEquals(false, run(XPathFunctions::DTCClassVerify, sample(), SAMPLE_SET + "/DemDTCClass/DtcUnused"));
    }

    @Test
    public void dtcClassRefVerify() throws Exception {
        assertEquals(true, run(XPathFunctions::DTCClassRefVerify, sample(), SAMPLE_SET + "/DemEventParameter/EventMisfire/DemDTCClassRef"));
    }

    @Test
    public void numEventsInReadinessGroup() throws Exception {
        // The literal 1 is boxed to Integer and compared with assertEquals(Object, Object), so a
        // count returned as a Long would not be equal.
        assertEquals(1, run(XPathFunctions::NumEventsInReadinessGroup, sample(), G + "/DemGeneralOBD/DemMaxNumEventsRdyMisf"));
    }

    // the rules the jobs rest on

    @Test
    public void didAndSpnRefsThatDoNotResolveAddNothing() throws Exception {
        // Both references point below /Dem/Gone, and find yields null there because Dem has no
        // child Gone. The classes are therefore expected to count as unreferenced.
        DCtxt configuration = configuration(
                ctr("DemDidClass", ctr("DidA"))
                        + ctr("DemFreezeFrameClass", ctr("FF", ctr("DemDidClassRef", param("0", "/Dem/Gone/DidA"))))
                        + ctr("DemSPNClass", ctr("SpnA"))
                        + ctr("DemJ1939FreezeFrameClass", ctr("J1939FF", ctr("DemSPNClassRef", param("0", "/Dem/Gone/SpnA")))),
                "");
        assertEquals(false, run(XPathFunctions::DidClassVerify, configuration, G + "/DemDidClass/DidA"));
        assertEquals(false, run(XPathFunctions::SPNClassVerify, configuration, G + "/DemSPNClass/SpnA"));
    }

    @Test
    public void freezeFrameClassesOfDemGeneralRefsCount() throws Exception {
        // Only the two DemGeneral references point at classes, and DemEventParameter is empty, so
        // Common and UdsObd are expected true and Unused false.
        DCtxt configuration = configuration(
                param("DemDevFreezeFrameSupport", "false")
                        + param("DemCommonFFDataClassRef", G + "/DemFreezeFrameClass/Common")
                        + param("DemUDSOBDFreezeFrameClassRef", G + "/DemFreezeFrameClass/UdsObd")
                        + ctr("DemFreezeFrameClass", ctr("Common"), ctr("UdsObd"), ctr("Unused")),
                ctr("DemEventParameter"));
        assertEquals(true, run(XPathFunctions::FreezeFrameClassVerify, configuration, G + "/DemFreezeFrameClass/Common"));
        assertEquals(true, run(XPathFunctions::FreezeFrameClassVerify, configuration, G + "/DemFreezeFrameClass/UdsObd"));
        assertEquals(false, run(XPathFunctions::FreezeFrameClassVerify, configuration, G + "/DemFreezeFrameClass/Unused"));
    }

    @Test
    public void developmentFreezeFrameRefsCountOnlyWithDevFreezeFrameSupport() throws Exception {
        // The same configuration is built with support on and off. All three classes, referenced
        // by an event or by DemCommonFFDataDevAClassRef, are expected to equal the support flag.
        for (boolean support : new boolean[] {true, false}) {
            DCtxt configuration = configuration(
                    param("DemDevFreezeFrameSupport", String.valueOf(support))
                            + param("DemCommonFFDataDevAClassRef", G + "/DemFreezeFrameClass/CommonDevA")
                            + ctr("DemFreezeFrameClass", ctr("DevA"), ctr("DevB"), ctr("CommonDevA")),
                    ctr("DemEventParameter", ctr("Event",
                            param("DemDevFreezeFrameAClassRef", G + "/DemFreezeFrameClass/DevA"),
                            param("DemDevFreezeFrameBClassRef", G + "/DemFreezeFrameClass/DevB"))));
            for (String name : new String[] {"DevA", "DevB", "CommonDevA"}) {
                assertEquals(name, support, run(XPathFunctions::FreezeFrameClassVerify, configuration, G + "/DemFreezeFrameClass/" + name));
            }
        }
    }

    @Test
    public void j1939FreezeFrameClassesDoNotCountWithoutJ1939FreezeFrameSupport() throws Exception {
        // An event references J1939FF, yet the expected result is false because
        // DemJ1939FreezeFrameSupport is false.
        DCtxt configuration = configuration(
                ctr("DemGeneralJ1939", param("DemJ1939FreezeFrameSupport", "false"))
                        + ctr("DemJ1939FreezeFrameClass", ctr("J1939FF")),
                ctr("DemEventParameter", ctr("Event", param("DemJ1939FreezeFrameClassRef", G + "/DemJ1939FreezeFrameClass/J1939FF"))));
        assertEquals(false, run(XPathFunctions::J1939FreezeFrameClassVerify, configuration, G + "/DemJ1939FreezeFrameClass/J1939FF"));
    }

    @Test
    public void dataElementClassesUsedByDidPidRecordOrSpnClassAreFalse() throws Exception {
        String classes = G + "/DemDataElementClass/";
        // DemPidClass is placed in the config set, while the other referring classes sit in
        // DemGeneral. PidData is still expected false, so references from both places are covered.
        DCtxt configuration = configuration(
                ctr("DemDataElementClass", ctr("DidData"), ctr("PidData"), ctr("RecordData"), ctr("SpnData"), ctr("Data"))
                        + ctr("DemDidClass", ctr("Did", ctr("DemDidDataElementClassRef", param("0", classes + "DidData"))))
                        + ctr("DemExtendedDataRecordClass", ctr("Record", ctr("DemDataElementClassRef", param("0", classes + "RecordData"))))
                        + ctr("DemSPNClass", ctr("Spn", param("DemSPNDataElementClassRef", classes + "SpnData"))),
                ctr("DemPidClass", ctr("Pid", ctr("DemPidDataElement", ctr("Element", param("DemPidDataElementClassRef", classes + "PidData"))))));
        for (String name : new String[] {"DidData", "PidData", "RecordData", "SpnData"}) {
            assertEquals(name, false, run(XPathFunctions::DataElementClassVerify, configuration, classes + name));
        }
        // an unused class whose name is part of the used classes' names
        assertEquals(true, run(XPathFunctions::DataElementClassVerify, configuration, classes + "Data"));
    }

    @Test
    public void obdInputDataElementClassesAreFalseUnlessBothPidsAreCentralized() throws Exception {
        String classes = G + "/DemDataElementClass/";
        // Each row holds the PID21 flag, the PID31 flag and the expected result. Only the row with
        // both flags true expects true for Speed and Time.
        String[][] cases = {{"true", "true", "true"}, {"true", "false", "false"}, {"false", "true", "false"}};
        for (String[] pid21Pid31Expected : cases) {
            DCtxt configuration = configuration(
                    ctr("DemGeneralOBD",
                            param("DemOBDInputVehicleSpeed", classes + "Speed"),
                            param("DemOBDTimeSinceEngineStart", classes + "Time"),
                            param("DemOBDCentralizedPID21Handling", pid21Pid31Expected[0]),
                            param("DemOBDCentralizedPID31Handling", pid21Pid31Expected[1]))
                            + ctr("DemDataElementClass", ctr("Speed"), ctr("Time")),
                    "");
            boolean expected = Boolean.parseBoolean(pid21Pid31Expected[2]);
            assertEquals(expected, run(XPathFunctions::DataElementClassVerify, configuration, classes + "Speed"));
            assertEquals(expected, run(XPathFunctions::DataElementClassVerify, configuration, classes + "Time"));
        }
    }

    @Test
    public void dtcClassRefsAreFalseForASingleUseNoObdDtcOrNoTarget() throws Exception {
        String classes = SET + "/DemDTCClass/";
        String events = SET + "/DemEventParameter/";
        // Once is referenced by a single event although it has DemObdDTC. NoObd is referenced
        // twice but has no DemObdDTC. Dangling points at Gone, which does not exist. Each of these
        // references is expected false.
        DCtxt configuration = configuration("",
                ctr("DemDTCClass", ctr("Once", ctr("DemObdDTC")), ctr("NoObd"))
                        + ctr("DemEventParameter",
                                ctr("OnceEvent", param("DemDTCClassRef", classes + "Once")),
                                ctr("NoObd1", param("DemDTCClassRef", classes + "NoObd")),
                                ctr("NoObd2", param("DemDTCClassRef", classes + "NoObd")),
                                ctr("Dangling", param("DemDTCClassRef", classes + "Gone"))));
        for (String event : new String[] {"OnceEvent", "NoObd1", "Dangling"}) {
            assertEquals(event, false, run(XPathFunctions::DTCClassRefVerify, configuration, events + event + "/DemDTCClassRef"));
        }
    }

    @Test
    public void readinessGroupsCountMastersAndEventsWithoutMasterParameter() throws Exception {
        // All three events share this event class and so fall into DEM_OBD_RDY_CAT; the strings
        // differ only in the master parameter.
        String group = ctr("DemEventClass", param("DemEventOBDReadinessGroup", "DEM_OBD_RDY_CAT"));
        DCtxt configuration = configuration(
                ctr("DemGeneralOBD", param("DemMaxNumEventsRdyCat", "3"), param("DemMaxNumEventsRdyEgr", "1")),
                ctr("DemEventParameter",
                        ctr("NoMaster", group),
                        ctr("Master", param("DemEvtCmbCommonParamMaster", "true"), group),
                        ctr("Member", param("DemEvtCmbCommonParamMaster", "false"), group)));
        // NoMaster and Master count, and Member, whose master flag is false, does not, giving 2.
        // No event is in the Egr group, giving 0. The configured maxima 3 and 1 are not what is
        // returned.
        assertEquals(2, run(XPathFunctions::NumEventsInReadinessGroup, configuration, G + "/DemGeneralOBD/DemMaxNumEventsRdyCat"));
        assertEquals(0, run(XPathFunctions::NumEventsInReadinessGroup, configuration, G + "/DemGeneralOBD/DemMaxNumEventsRdyEgr"));
    }
}
