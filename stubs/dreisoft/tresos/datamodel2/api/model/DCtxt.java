// Stand-in for the host configuration tool: one node of a configuration read from a plain XML file.
// The document element is the root and not part of any path. Every element under it is a node
// named by its name attribute, whose value attribute holds a parameter's value or a reference's
// target path; the tags (ctr, lst, var, ref) are only for the reader. A node's path is "/" and the
// names from the top down, e.g. /Dem/DemGeneral/DemDidClass/DidA.
package dreisoft.tresos.datamodel2.api.model;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DCtxt {

    private static final Pattern MODCONF = Pattern.compile("as:modconf\\('([^']*)'\\)\\[1\\]");
    private static final String FIRST_LIST_ENTRY = "eb-list::*[1]";

    public final XPath xpath = new XPath();
    public final Any any = new Any();
    public final Ref ref = new Ref();
    public final Var var = new Var();

    // the root of the configuration this node belongs to
    final DCtxt root;

    private final String name;
    private final String path;
    private final String value;
    private final List<DCtxt> children = new ArrayList<>();

    private DCtxt(DCtxt parent, Element element) {
        root = parent == null ? this : parent.root;
        name = element.getAttribute("name");
        path = parent == null ? "" : parent.path + "/" + name;
        value = element.getAttribute("value");
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                children.add(new DCtxt(this, (Element) child));
            }
        }
    }

    // loads a configuration and returns its root, from which any node is found by its path
    public static DCtxt load(InputStream in) throws Exception {
        return new DCtxt(null, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return name;
    }

    public boolean isExisting(String path) {
        return find(path) != null;
    }

    // finds the node of a path, or of an XPath made of as:modconf('Name')[1], names and eb-list::*[1]
    private DCtxt find(String expr) {
        DCtxt node = root;
        for (String step : expr.split("/")) {
            Matcher modconf = MODCONF.matcher(step);
            if (node == null || step.isEmpty()) {
                continue;
            } else if (modconf.matches()) {
                node = root.child(modconf.group(1));
            } else if (step.equals(FIRST_LIST_ENTRY)) {
                node = node.children.isEmpty() ? null : node.children.get(0);
            } else {
                node = node.child(step);
            }
        }
        // the root is not a node of any path
        return node == root ? null : node;
    }

    private DCtxt child(String name) {
        for (DCtxt child : children) {
            if (child.name.equals(name)) {
                return child;
            }
        }
        return null;
    }

    public class XPath {

        public DCtxt get(String expr) {
            return find(expr);
        }
    }

    public class Any {

        public DCtxt get(String path) {
            return find(path);
        }

        // the child nodes in file order, empty when nothing is at the path
        public List<DCtxt> getEntries(String path) {
            DCtxt node = find(path);
            return node == null ? new ArrayList<>() : node.children;
        }
    }

    public class Ref {

        public List<DCtxt> getEntries(String path) {
            return any.getEntries(path);
        }

        // valid when the value is the path of an existing node
        public boolean isValidRef() {
            return getRef() != null;
        }

        public DCtxt getRef() {
            return find(value);
        }

        public boolean isValidRef(String path) {
            DCtxt node = find(path);
            return node != null && node.ref.isValidRef();
        }

        public DCtxt getRef(String path) {
            return find(path).ref.getRef();
        }
    }

    public class Var {

        public boolean getBool() {
            return Boolean.parseBoolean(value);
        }

        public String getString() {
            return value;
        }
    }
}
