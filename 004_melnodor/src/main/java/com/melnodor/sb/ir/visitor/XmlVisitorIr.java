/*
 * Converts between DOM elements and IR trees with two visitors that share static helpers for
 * element names, indexed param names and reflective construction. In keeps a stack of frames, one
 * per element entered. Each frame holds that element's param and property children as mutable
 * maps, and attributes remove what they consume; the params left over become legacy params of
 * operator parameters. Out keeps parallel stacks of DOM nodes and IR items, creates a child
 * element for each element-annotated object, drops elements left empty, and lets a Transform
 * filter attributes and objects. In both visitors every push must be matched by a pop around each
 * nested visit, because all lookups go through the top of the stack.
 */
package com.melnodor.sb.ir.visitor;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.XmlInterpretationException;
import com.melnodor.sb.XmlParsingException;
import com.melnodor.sb.ir.AnnotationIr;
import com.melnodor.sb.ir.AnnotationsIr;
import com.melnodor.sb.ir.AppIr;
import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.BaseOperatorOrRefIr;
import com.melnodor.sb.ir.BoxIr;
import com.melnodor.sb.ir.ClusterAwareIr;
import com.melnodor.sb.ir.ConstantsIr;
import com.melnodor.sb.ir.DataConstructIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIr;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.ModuleMetadataIr;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.ir.ObjPtrIr;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.ReferenceIr;
import com.melnodor.sb.ir.ResizeableListIrObjs;
import com.melnodor.sb.ir.SchemaFieldTypeIr;
import com.melnodor.sb.ir.SuppressErrorIr;
import com.melnodor.sb.ir.SuppressWarningIr;
import com.melnodor.sb.ir.metadata.Attr;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.parameters.AggregateParamsIr;
import com.melnodor.sb.ir.parameters.BaseOpParamsIr;
import com.melnodor.sb.ir.parameters.BoxLayoutIr;
import com.melnodor.sb.ir.parameters.DataParamsFactoryIr;
import com.melnodor.sb.ir.parameters.GatherParamsIr;
import com.melnodor.sb.ir.parameters.JavaParamsIr;
import com.melnodor.sb.ir.parameters.ListStringParamIr;
import com.melnodor.sb.ir.parameters.NamedValueMapIr;
import com.melnodor.sb.ir.parameters.ParamsFactoryIr;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.ir.xml.AggregateParamsXml;
import com.melnodor.sb.ir.xml.ClusterAwareXml;
import com.melnodor.sb.ir.xml.ConstantsXml;
import com.melnodor.sb.ir.xml.GatherParamsXml;
import com.melnodor.sb.ir.xml.MultiplicityXml;
import com.melnodor.sb.ir.xml.TargetListXml;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.XmlLocation;

import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Reads ({@link In}) and writes ({@link Out}) the EventFlow XML form of the IR.
 * <p>
 * An IR class annotated with an {@link ElementDescriptor} is an element of that name; any other
 * IR object is written into the element of its container. Attributes are written according to
 * their {@link Desc}: as XML attributes, as the text of the element, as
 * {@code <property name="" value=""/>} children or, by default, as
 * {@code <param name="" value=""/>} children. Lists of element objects are repeated child
 * elements (inside a wrapper element when the list class is annotated); lists with indexed
 * names are params named {@code name.0}, {@code name.1}, ... An application is the content of
 * an application element, or of the add element of a modify element.
 */
public class XmlVisitorIr {
    private static final String PARAM = "param";
    private static final String PROPERTY = "property";
    private static final String MODIFY = "modify";
    private static final String ADD = "add";
    /**
     * Layout attribute names in x, y, width, height order; In and Out index this array together
     * with bounds arrays in the same order, and In treats the first name as the marker that any
     * bounds are present.
     */
    private static final String[] BOUNDS = { "gui:x", "gui:y", "gui:width", "gui:height" };

    /**
     * @return the name of element number idx of the indexed list base, e.g. expression.0
     */
    public static String idxName(String base, int idx) {
        return base + "." + idx;
    }

    /**
     * @return the XML text of the object, written as the root element of a document.
     */
    public static String toXml(IrObj irObj) {
        Document doc = Xml.newDocument();
        // A null transform makes Out use the default Transform, which outputs everything; the
        // document is the bottom node, so the object's first element becomes the root.
        Out out = new Out(doc, null);
        irObj.visit(out);
        return Xml.serialize(doc);
    }

    /**
     * Lets a reader stop once the object it wants has been read.
     */
    public interface ParsingStop {
        boolean shouldStopAfterParsing(IrObj irObj);
    }

    /**
     * Filters what a writer outputs; by default everything is output.
     */
    public static class Transform {
        public boolean shouldOutputAttribute(String attrName, IrObj irObj) {
            return true;
        }

        public boolean shouldOutputObject(IrObj irObj) {
            return true;
        }
    }

    /**
     * @return the element name of the IR class, or null when it has none.
     */
    static String elementName(Class<?> clazz) {
        ElementDescriptor desc = clazz.getAnnotation(ElementDescriptor.class);
        return desc == null ? null : desc.name();
    }

    /**
     * The element name of the items of a list: the item class's, else the list's name unless the
     * list holds indexed params; null for indexed params.
     */
    static String itemElementName(ListIr<?> list) {
        // Example: an item class without an element name in a list descriptor named field-change
        // with no indexed names gives field-change; with indexed names it gives null, and the
        // visitors use params name.0, name.1 instead.
        String name = elementName(list.getItemClass());
        if (name == null && !list.getDesc().isIndexedNames())
            name = list.getDesc().getName();
        return name;
    }

    private static <T> T newItem(Class<T> clazz, LocatedItem location) throws StreamBaseException {
        try {
            // The class needs a public constructor taking a LocatedItem, because getConstructor
            // finds only public ones; any reflection failure, including an exception thrown by the
            // constructor, is rethrown with the location.
            Constructor<T> ctor = clazz.getConstructor(LocatedItem.class);
            return ctor.newInstance(location);
        } catch (Exception e) {
            throw new StreamBaseException(location, "Cannot create " + clazz.getSimpleName() + ": " + e, e);
        }
    }

    private static Element firstChild(Element parent, String tag) {
        // A null parent occurs in the params-only reader, whose frame has no element, so callers
        // can look up children without checking first.
        if (parent == null)
            return null;
        java.util.Iterator<Element> it = Xml.elements(parent, tag);
        return it.hasNext() ? it.next() : null;
    }

    /**
     * The text directly inside the element, or null when it has none.
     */
    private static String text(Element elt) {
        StringBuilder sb = new StringBuilder();
        // Only direct Text children count; CDATA sections are Text nodes in DOM, so text that Out
        // writes as CDATA is read back here, while text inside nested elements is not.
        for (Node n = elt.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Text)
                sb.append(n.getNodeValue());
        }
        // Trimming before the empty test makes whitespace-only content, such as indentation
        // between child elements, read as null.
        String ret = sb.toString().trim();
        return ret.isEmpty() ? null : ret;
    }

    /**
     * Reads IR from XML. Each attribute reads its value from the element on top of the stack;
     * params and properties are taken out of that element's maps as they are read, so that what
     * remains can be kept (e.g. as an operator's legacy parameters).
     */
    public static class In extends BaseVisitorIr<StreamBaseException> {
        /**
         * One frame per element being read: the IR object it fills, the element, its params and
         * properties not yet read, and the location given to values read from maps or text; item
         * and element are null in the params-only reader.
         */
        private static final class Frame {
            final IrObj item;
            final Element element;
            final Map<String, LocatedString> params;
            final Map<String, LocatedString> properties;
            final LocatedItem location;

            Frame(IrObj item, Element element, Map<String, LocatedString> params, Map<String, LocatedString> properties,
                    LocatedItem location) {
                this.item = item;
                this.element = element;
                this.params = params;
                this.properties = properties;
                this.location = location;
            }
        }

        /**
         * Thrown through the visit to end reading early.
         */
        private static final class StopParsing extends RuntimeException {
            private static final long serialVersionUID = 1L;
        }

        /**
         * The top frame is the element currently being read; every lookup peeks at it, so pushes
         * and pops must pair.
         */
        private final Deque<Frame> frames = new ArrayDeque<Frame>();
        /**
         * Keyed by identity; records the element each box was read from so that acceptApp can
         * later sort the boxes by document position.
         */
        private final Map<BoxIr, Element> boxElements = new IdentityHashMap<BoxIr, Element>();
        /**
         * Null unless set by the three-argument visit; consulted only in popItemAndElement.
         */
        private ParsingStop stop;

        private In() {
        }

        /**
         * A reader of the given params, as they would be read from an element.
         */
        public In(Map<String, LocatedString> params, LocatedItem location) {
            // Because element is null, every attribute, including XML-attribute, text and property
            // descriptors, falls through to this params map, and getParent returns null.
            frames.push(new Frame(null, null, params, new LinkedHashMap<String, LocatedString>(), location));
        }

        /**
         * Reads an object of the given class from the element.
         */
        public static <T extends IrObj> T readFromElement(Element element, Class<T> clazz) throws StreamBaseException {
            // The element's location is given to the new object before reading, so values and
            // errors point into the document.
            T ret = newItem(clazz, XmlLocation.forNode(element));
            visit(element, ret);
            return ret;
        }

        public static void visit(Element element, IrObj irObj) throws StreamBaseException {
            visit(element, irObj, null);
        }

        /**
         * Reads the element into irObj; reading ends after the object for which stop says so.
         */
        public static void visit(Element element, IrObj irObj, ParsingStop stop) throws StreamBaseException {
            In in = new In();
            in.stop = stop;
            try {
                // The root frame holds irObj as its item, so acceptBase sees it already on top and
                // reads it from this element instead of looking for a child element of the same
                // name.
                in.pushItemAndElement(irObj, element);
                irObj.visit(in);
                // Popping the root frame may itself throw StopParsing when stop matches irObj;
                // that is caught below like any deeper stop.
                in.popItemAndElement();
            } catch (StopParsing e) {
                // the wanted object has been read
            }
        }

        /**
         * @return the param children of the element, name to value, in document order.
         */
        public static Map<String, LocatedString> readParamElements(Element element) throws XmlParsingException {
            return readNamedValues(element, PARAM);
        }

        private static Map<String, LocatedString> readNamedValues(Element element, String tag) throws XmlParsingException {
            Map<String, LocatedString> ret = new LinkedHashMap<String, LocatedString>();
            for (Element elt : Util.iter(Xml.elements(element, tag))) {
                // The name attribute must be non-empty; the value is taken from the value
                // attribute, else the trimmed text, else an empty string. A repeated name keeps
                // the last value but the first position, as LinkedHashMap does on reinsertion.
                String name = Xml.attribute(elt, "name", Xml.NON_EMPTY);
                LocatedString value = elt.hasAttribute("value") ? Xml.attributeLoc(elt, "value")
                        : LocatedString.wrap(Util.coalesce(text(elt), ""), XmlLocation.forNode(elt));
                ret.put(name, value);
            }
            return ret;
        }

        public void pushItemAndElement(IrObj item, Element element) throws StreamBaseException {
            // Both maps are new copies built from the element's children, so removing entries as
            // attributes consume them leaves the DOM unchanged.
            frames.push(new Frame(item, element, readParamElements(element), readNamedValues(element, PROPERTY),
                    XmlLocation.forNode(element)));
        }

        public void popItemAndElement() {
            // The stop check runs only after the object's whole element has been read and its
            // frame removed; the exception then unwinds every enclosing visit up to the static
            // visit method.
            Frame frame = frames.pop();
            if (stop != null && frame.item != null && stop.shouldStopAfterParsing(frame.item))
                throw new StopParsing();
        }

        /**
         * @return the element being read, or null when reading params only.
         */
        public Element getParent() {
            return frames.peek().element;
        }

        /**
         * @return the params of the element being read that have not been read yet.
         */
        public Map<String, LocatedString> attrs() {
            // Removing entries from this map marks params as consumed, which decides what later
            // remains for Java instance params and legacy params.
            return frames.peek().params;
        }

        public Location getLocation() {
            return frames.peek().location.getLocation();
        }

        private IrObj currentItem() {
            return frames.peek().item;
        }

        /**
         * Reads the child element of the given name into irObj, if there is one.
         */
        private void readChildElement(IrObj irObj, String name, boolean inline) throws StreamBaseException {
            // With inline set, the object is read from the current element without a frame of its
            // own; otherwise a missing child element leaves irObj untouched.
            if (inline) {
                irObj.visit(this);
                return;
            }
            Element elt = firstChild(getParent(), name);
            if (elt != null) {
                pushItemAndElement(irObj, elt);
                irObj.visit(this);
                popItemAndElement();
            }
        }

        @Override
        public void acceptBase(BaseIr irObj) throws StreamBaseException {
            // An annotated object is read from its first child element of that name, unless it is
            // already the top frame's item (the root, or an item pushed by readItems or
            // acceptObjPtr). A missing child leaves its attributes at their defaults. Without a
            // parent element the object reads from the current params.
            String name = elementName(irObj.getClass());
            if (name != null && currentItem() != irObj && getParent() != null) {
                Element elt = firstChild(getParent(), name);
                if (elt != null) {
                    pushItemAndElement(irObj, elt);
                    super.acceptBase(irObj);
                    popItemAndElement();
                }
            } else {
                super.acceptBase(irObj);
            }
        }

        @Override
        public <ValueClass> void acceptAttr(Attr<ValueClass> attr) throws StreamBaseException {
            Desc<ValueClass> desc = attr.getDesc();
            Frame frame = frames.peek();
            LocatedString value = null;
            // A text descriptor takes the element's trimmed direct text, located at the element.
            if (frame.element != null && desc.isXmlCData()) {
                String text = text(frame.element);
                if (text != null)
                    value = LocatedString.wrap(text, frame.location);
            } else if (frame.element != null && desc.isXmlElementAttribute()) {
                // XML attributes are read but not removed; the primary name wins, and alternative
                // names are tried in order only while no value has been found.
                value = readAttribute(frame.element, desc.getName());
                for (String alt : desc.getAltNames()) {
                    if (value == null)
                        value = readAttribute(frame.element, alt);
                }
            } else {
                // Params and properties are removed as they are read, so each value is consumed
                // once. The key goes through getName just as Out writes it, so an attribute in an
                // indexed list context finds the key written for it.
                Map<String, LocatedString> map = desc.isProperty() && frame.element != null ? frame.properties : frame.params;
                value = map.remove(getName(desc.getName()));
                for (String alt : desc.getAltNames()) {
                    if (value == null)
                        value = map.remove(getName(alt));
                }
            }
            // With no value the attribute is not touched, so it keeps its default and stays not
            // explicitly set.
            if (value != null)
                attr.setFromString(value);
        }

        private static LocatedString readAttribute(Element element, String name) throws XmlParsingException {
            return element.hasAttribute(name) ? Xml.attributeLoc(element, name) : null;
        }

        @Override
        public <ListElement extends IrObj> void acceptListIrObjs(ListIrObjs<ListElement> list) throws StreamBaseException {
            // An annotated list class is read from inside the first wrapper child of that name,
            // and a missing wrapper leaves the list as it was; if the list is already the top
            // item, its element is the wrapper.
            String wrapper = elementName(list.getClass());
            if (wrapper != null && currentItem() != list) {
                Element elt = firstChild(getParent(), wrapper);
                if (elt != null) {
                    pushItemAndElement(list, elt);
                    readItems(list);
                    popItemAndElement();
                }
            } else {
                readItems(list);
            }
        }

        private <T extends IrObj> void readItems(ListIrObjs<T> list) throws StreamBaseException {
            // Each matching child, in document order, becomes one item. The item is read with its
            // own element as the top frame and added only after reading, so the list never holds a
            // half-read item.
            String name = itemElementName(list);
            if (name != null) {
                // The params-only reader has no element, so there are no child elements to read.
                if (getParent() == null)
                    return;
                for (Element elt : Util.iter(Xml.elements(getParent(), name))) {
                    T item;
                    // A resizeable list creates its own member, which is then given the child's
                    // location; other lists construct the item class by reflection.
                    if (list instanceof ResizeableListIrObjs) {
                        item = ((ResizeableListIrObjs<T>) list).newListMember();
                        ((BaseIr) item).setLocation(XmlLocation.forNode(elt));
                    } else {
                        item = newItem(list.getItemClass(), XmlLocation.forNode(elt));
                    }
                    pushItemAndElement(item, elt);
                    item.visit(this);
                    popItemAndElement();
                    if (item instanceof BoxIr)
                        boxElements.put((BoxIr) item, elt);
                    list.add(item);
                }
            } else {
                // Indexed items come from params name.0, name.1 and so on. Index 0 may be absent
                // so numbering can start at 1, and reading stops at the first gap after that.
                // Example: expr.1 and expr.2 give two items; expr.0 and expr.2 give one, because
                // expr.1 is missing.
                ListContext outer = getListContext();
                // containsKey only tests for the key; the item's own attributes remove the params
                // while it is visited under a ListContext carrying its index, and the enclosing
                // context is then pushed back.
                for (int i = 0; ; i++) {
                    if (!attrs().containsKey(idxName(list.getDesc().getName(), i))) {
                        if (i == 0)
                            continue;
                        break;
                    }
                    T item = newItem(list.getItemClass(), frames.peek().location);
                    ListContext context = new ListContext(list);
                    context.index = i;
                    pushListContext(context);
                    item.visit(this);
                    pushListContext(outer);
                    list.add(item);
                }
            }
        }

        @Override
        public void acceptListStringParam(ListStringParamIr list) throws StreamBaseException {
            // Values come from base.0, base.1 and so on; at index 0 a plain base param is accepted
            // instead, and an absent index 0 is skipped. Every value found is removed, and when
            // none is found the list is left unchanged rather than cleared.
            String base = list.getDesc().getName();
            List<LocatedString> values = new ArrayList<LocatedString>();
            for (int i = 0; ; i++) {
                LocatedString value = attrs().remove(idxName(base, i));
                if (value == null && i == 0)
                    value = attrs().remove(base);
                if (value != null)
                    values.add(value);
                else if (i != 0)
                    break;
            }
            if (!values.isEmpty())
                list.set(values);
        }

        /**
         * Reads key/value pairs from the params keyPrefix.N and valuePrefix.N, N from 0 (or 1);
         * a pair without a key is keyed by its value.
         */
        @Override
        public void acceptNamedValueMap(NamedValueMapIr map) throws StreamBaseException {
            // Example: value.1 = x with no key.1 gives the pair x to x; key.2 = k with no value.2
            // gives k mapped to an empty string located at the key; reading stops at the first
            // index after 0 with neither.
            for (int i = 0; ; i++) {
                LocatedString value = attrs().remove(idxName(map.getValuePrefix(), i));
                LocatedString key = attrs().remove(idxName(map.getKeyPrefix(), i));
                if (value == null && key == null) {
                    if (i == 0)
                        continue;
                    break;
                }
                map.put(key != null ? key : value, value != null ? value : LocatedString.wrap("", key));
            }
        }

        /**
         * The remainder of a Java operator is every param not read by then.
         */
        @Override
        public void acceptJavaInstanceParams(JavaParamsIr.InstanceParams params) {
            // Copies every param still unread, in map order, naming each by its key located at its
            // value; clearing leaves nothing in this frame for any later reader.
            for (Map.Entry<String, LocatedString> e : attrs().entrySet())
                params.put(LocatedString.wrap(e.getKey(), e.getValue()), e.getValue());
            attrs().clear();
        }

        @Override
        public void acceptModuleMetadataProperties(ModuleMetadataIr.MetaProperties properties) {
            // Takes the top frame's property map directly rather than the params; in the
            // params-only reader that map starts empty.
            Frame frame = frames.peek();
            for (Map.Entry<String, LocatedString> e : frame.properties.entrySet())
                properties.put(LocatedString.wrap(e.getKey(), e.getValue()), e.getValue());
            frame.properties.clear();
        }

        @Override
        public <Ir extends IrObj> void acceptObjPtr(ObjPtrIr<Ir> ptr) throws StreamBaseException {
            // A pointer that already holds an object reads into it, from the child named by its
            // GUID segment or inline when there is no segment. An empty pointer with a segment and
            // item class gets a new object read from that child, and stays empty when the child is
            // missing.
            String name = ptr.getGuidSegment();
            if (!ptr.isEmpty()) {
                readChildElement(ptr.get(), name, name == null);
            } else if (name != null && ptr.getItemClass() != null) {
                Element elt = firstChild(getParent(), name);
                if (elt != null) {
                    Ir item = newItem(ptr.getItemClass(), XmlLocation.forNode(elt));
                    pushItemAndElement(item, elt);
                    item.visit(this);
                    popItemAndElement();
                    if (item instanceof BoxIr)
                        boxElements.put((BoxIr) item, elt);
                    ptr.setReference(item);
                }
            }
        }

        /**
         * A reference is named by its attribute, or holds its target as a child element.
         */
        @Override
        public <R extends NamedIrObj, P> void acceptReference(ReferenceIr<R, P> ref) throws StreamBaseException {
            // The name is read first; the private target is read only when the reference is still
            // unnamed, so a named reference ignores any inline definition.
            ref.refName().visit(this);
            if (!ref.isNamed())
                ref.privateRef().visit(this);
        }

        /**
         * Only the parts that belong to the field's type are read.
         */
        @Override
        public void acceptSchemaFieldType(SchemaFieldTypeIr type) throws StreamBaseException {
            type.dataType().visit(this);
            // The remaining parts depend on the data type just read, so without a type nothing
            // more is read.
            if (type.getDataType() == null)
                return;
            // Example: a LIST type reads only its element type; tuple, capture and function parts
            // stay unset even if the XML contains them.
            switch (type.getDataType()) {
            case TUPLE:
                acceptReference(type.tupleSchemaRef());
                break;
            case LIST:
                type.elementType().visit(this);
                break;
            case CAPTURE:
                type.captureName().visit(this);
                break;
            case FUNCTION:
                acceptReference(type.argumentSchemaRef());
                type.returnType().visit(this);
                break;
            default:
                break;
            }
        }

        @Override
        public void acceptAnnotations(AnnotationsIr annotations) throws StreamBaseException {
            // Only the first annotations child is used; if there is none, annotations stays as it
            // was.
            Element elt = firstChild(getParent(), elementName(AnnotationsIr.class));
            if (elt == null)
                return;
            // Each child is matched by tag to one of three annotation classes, and any other tag
            // ends reading with an interpretation error at that child; items are added in document
            // order.
            for (Element child : Util.iter(Xml.elements(elt))) {
                AnnotationIr item;
                String tag = child.getTagName();
                if (tag.equals(elementName(SuppressWarningIr.class)))
                    item = new SuppressWarningIr(XmlLocation.forNode(child));
                else if (tag.equals(elementName(SuppressErrorIr.class)))
                    item = new SuppressErrorIr(XmlLocation.forNode(child));
                else if (tag.equals(elementName(AnnotationIr.class)))
                    item = new AnnotationIr(XmlLocation.forNode(child));
                else
                    throw new XmlInterpretationException(XmlLocation.forNode(child), "Unexpected <annotations> child <" + tag + ">");
                pushItemAndElement(item, child);
                item.visit(this);
                popItemAndElement();
                annotations.annotations().add(item);
            }
        }

        @Override
        public void acceptApp(AppIr app) throws StreamBaseException {
            Element root = getParent();
            // The version is read from the root even under a modify root; every other child is
            // read from the add element, with the app pushed as its item so lookups happen inside
            // add.
            app.version().visit(this);
            boolean modify = MODIFY.equals(root.getTagName());
            if (modify)
                pushItemAndElement(app, Xml.onlyTag(root, ADD));
            for (IrObj child : app.getChildren()) {
                if (child != app.version())
                    child.visit(this);
            }
            if (modify)
                popItemAndElement();
            // Boxes recorded anywhere in the read, however deeply nested, are sorted into the
            // document order of their elements, because the identity map's key order is not
            // defined.
            List<BoxIr> loaded = new ArrayList<BoxIr>(boxElements.keySet());
            Collections.sort(loaded, new Comparator<BoxIr>() {
                @Override
                public int compare(BoxIr lhs, BoxIr rhs) {
                    // When rhs's element comes later in the document, the following flag is set
                    // and the result is -1, so lhs sorts first; a box compared with itself gives
                    // 0.
                    short pos = boxElements.get(lhs).compareDocumentPosition(boxElements.get(rhs));
                    return lhs == rhs ? 0 : (pos & Node.DOCUMENT_POSITION_FOLLOWING) != 0 ? -1 : 1;
                }
            });
            app.setBoxLoadOrder(loaded);
        }

        /**
         * The operator's type decides the class of its parameters, which are read from the
         * operator's own element.
         */
        @Override
        public void acceptOperator(OperatorIr op) throws StreamBaseException {
            // The type must be read first because the factory uses it, together with the
            // operator's element, to choose and create the params class; params already present
            // are kept, and the superclass call then runs with them in place.
            op.type().visit(this);
            if (op.opParams().isEmpty() && !op.type().isEmpty())
                op.opParams().setReference(ParamsFactoryIr.createParamsForDeserialize(op.type().getLocated(), getParent()));
            super.acceptOperator(op);
        }

        @Override
        public void acceptDataConstruct(DataConstructIr data) throws StreamBaseException {
            // Same order as for operators: type first, then params for that type if none are set,
            // except that the factory is not given the element.
            data.type().visit(this);
            if (data.dataParams().isEmpty() && !data.type().isEmpty())
                data.setDataParams(DataParamsFactoryIr.createParams(data.type().getLocated()));
            super.acceptDataConstruct(data);
        }

        @Override
        public void acceptBox(BoxIr box) throws StreamBaseException {
            // The layout is visited after the box itself, and acceptBoxLayout reads the gui bounds
            // from the element on top of the stack.
            super.acceptBox(box);
            box.boxLayout().visit(this);
        }

        @Override
        public void acceptBoxLayout(BoxLayoutIr layout) throws StreamBaseException {
            Element elt = getParent();
            // Bounds are read only when gui:x is present; any of the other three that is missing
            // reads as 0. Example: gui:x=10 and gui:width=50 give bounds 10, 0, 50, 0.
            if (elt == null || !elt.hasAttribute(BOUNDS[0]))
                return;
            int[] bounds = new int[BOUNDS.length];
            for (int i = 0; i < BOUNDS.length; i++)
                bounds[i] = elt.hasAttribute(BOUNDS[i]) ? Xml.intAttribute(elt, BOUNDS[i]) : 0;
            layout.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
        }

        /**
         * Legacy params are rewritten before reading, and whatever params no attribute reads are
         * kept as the operator's legacy params.
         */
        @Override
        protected void acceptBaseOpParams(BaseOpParamsIr params) throws StreamBaseException {
            // The aggregate rewrite happens on the frame's map before any attribute reads it; the
            // gather upgrades run after the normal read, while unread params are still in the map.
            if (params instanceof AggregateParamsIr)
                AggregateParamsXml.upgradeParams(attrs());
            super.acceptBaseOpParams(params);
            if (params instanceof GatherParamsIr) {
                GatherParamsXml.upgradeTargetList(this, (GatherParamsIr) params);
                GatherParamsXml.upgrade(this, (GatherParamsIr) params);
            }
            // The TreeMap copy sorts the remaining params by name, the order in which Out writes
            // them back; the frame's map itself is not cleared.
            params.setLegacyParams(new TreeMap<String, LocatedString>(attrs()));
        }

        @Override
        public void acceptMultiplicity(MultiplicityIr multiplicity) throws StreamBaseException {
            // Multiplicity, cluster awareness, target lists and constants are each read by their
            // own XML helper, which is given this reader and so works through its frames and
            // params.
            MultiplicityXml.read(this, multiplicity);
        }

        @Override
        public void acceptClusterAware(ClusterAwareIr clusterAware) throws StreamBaseException {
            ClusterAwareXml.read(this, clusterAware);
        }

        @Override
        public void acceptTargetList(TargetListIr targetList) throws StreamBaseException {
            TargetListXml.read(this, targetList);
        }

        @Override
        public void acceptConstants(ConstantsIr constants) throws StreamBaseException {
            ConstantsXml.read(this, constants);
        }
    }

    /**
     * Writes IR as XML into the element on top of the stack.
     */
    public static class Out extends BaseVisitorIr<RuntimeException> {
        /**
         * Parallel stacks: elements holds the node being written into, and items holds the IR
         * object that node belongs to; the bottom node is the constructor's parent and has no
         * matching item.
         */
        private final Deque<Node> elements = new ArrayDeque<Node>();
        private final Deque<IrObj> items = new ArrayDeque<IrObj>();
        private final Transform transform;

        /**
         * A writer into the given element (or document).
         */
        public Out(Node parent, Transform transform) {
            // Null means the default Transform, which outputs every object and attribute.
            this.transform = transform != null ? transform : new Transform();
            elements.push(parent);
        }

        /**
         * Writes the object into parent: an element object as a new child element, anything else
         * as content of parent.
         */
        public static void visit(Element parent, Transform transform, IrObj irObj) {
            // A new writer is made for each call, so no stack state carries over between calls.
            irObj.visit(new Out(parent, transform));
        }

        /**
         * @return a document whose root element, named rootTag, holds the application; under a
         *         modify root the application is in an add element.
         */
        public static Document createApplicationDoc(AppIr app, String rootTag) {
            // The root is the only element on the stack, so acceptApp sees its tag: when rootTag
            // is modify, the application's content goes under a new add child.
            Document doc = Xml.newDocument();
            Element root = Xml.addElement(doc, rootTag);
            visit(root, null, app);
            return doc;
        }

        public Element getParent() {
            return (Element) elements.peek();
        }

        public void pushItemAndElement(IrObj item, Element element) {
            // The current list context is pushed again along with the item; popItemAndElement pops
            // the element and the item only.
            pushItem(item, getListContext());
            pushElement(element);
        }

        public void popItemAndElement() {
            popElement();
            items.pop();
        }

        public void pushElement(Element element) {
            elements.push(element);
        }

        public void popElement() {
            elements.pop();
        }

        /**
         * pushItem pairs with popItem, which pops both the item and the list context.
         */
        public void pushItem(IrObj item, ListContext context) {
            items.push(item);
            pushListContext(context);
        }

        public void popItem() {
            items.pop();
            popListContext();
        }

        private IrObj currentItem() {
            return items.peek();
        }

        /**
         * Writes irObj as a new child element of the current element; an element left without
         * attributes or content is dropped unless keepEmpty.
         */
        private void writeElement(IrObj irObj, String name, boolean keepEmpty) {
            // The element is added before its content is written, so it keeps its place among
            // siblings; afterwards an element with neither attributes nor children is removed
            // unless keepEmpty is set.
            if (!transform.shouldOutputObject(irObj))
                return;
            Element elt = Xml.addElement(elements.peek(), name);
            pushItemAndElement(irObj, elt);
            irObj.visit(this);
            popItemAndElement();
            if (!keepEmpty && !elt.hasAttributes() && !elt.hasChildNodes())
                elt.getParentNode().removeChild(elt);
        }

        @Override
        public void acceptBase(BaseIr irObj) {
            // Mirrors In.acceptBase: an annotated object gets its own element unless it is already
            // the top item, which is the case when writeElement visits it after pushing it.
            String name = elementName(irObj.getClass());
            if (name != null && currentItem() != irObj)
                writeElement(irObj, name, false);
            else
                super.acceptBase(irObj);
        }

        @Override
        public <ValueClass> void acceptAttr(Attr<ValueClass> attr) {
            // Checks in order: skip values never set explicitly, skip values equal to the default
            // unless the descriptor serializes defaults, skip null or empty strings, then ask the
            // transform. Module params pass the first two checks. Example: an attribute explicitly
            // set to its default is omitted.
            if (!attr.valueExplicitlySet() && !attr.isModuleParam())
                return;
            Desc<ValueClass> desc = attr.getDesc();
            if (!desc.serializeDefault() && !attr.isModuleParam() && Util.equals(attr.get(), attr.getDefaultValue()))
                return;
            String value = attr.getSerializedString();
            if (value == null || value.isEmpty())
                return;
            // XML attributes and text use the plain descriptor name; params and properties go
            // through getName, matching In's lookup, for example inside an indexed list context.
            String name = desc.isXmlElementAttribute() || desc.isXmlCData() ? desc.getName() : getName(desc.getName());
            if (!transform.shouldOutputAttribute(name, currentItem()))
                return;
            // Text is appended as a CDATA section, which In.text reads back because CDATA nodes
            // are Text nodes.
            if (desc.isXmlCData()) {
                getParent().appendChild(getParent().getOwnerDocument().createCDATASection(value));
            } else if (desc.isXmlElementAttribute()) {
                getParent().setAttribute(name, value);
            } else {
                addNamedValue(desc.isProperty() ? PROPERTY : PARAM, name, value);
            }
        }

        /**
         * The value always goes in a value attribute, never in the element's text; In accepts both
         * forms.
         */
        private void addNamedValue(String tag, String name, String value) {
            Element elt = Xml.addElement(getParent(), tag);
            elt.setAttribute("name", name);
            elt.setAttribute("value", value);
        }

        @Override
        public <ListElement extends IrObj> void acceptListIrObjs(ListIrObjs<ListElement> list) {
            // An annotated list class gets a wrapper element, and the list is visited again inside
            // it as the top item, which reaches the item writing below.
            String wrapper = elementName(list.getClass());
            if (wrapper != null && currentItem() != list) {
                writeElement(list, wrapper, false);
                return;
            }
            // Element items are written with keepEmpty, so an item without content still gets an
            // element and the element count matches the list size.
            String name = itemElementName(list);
            if (name != null) {
                for (ListElement item : list)
                    writeElement(item, name, true);
            } else {
                // Indexed items are numbered from 0 through a ListContext per index, and the
                // enclosing context is pushed back once after the loop; In accepts numbering from
                // 0.
                ListContext outer = getListContext();
                for (int i = 0; i < list.size(); i++) {
                    ListContext context = new ListContext(list);
                    context.index = i;
                    pushListContext(context);
                    list.get(i).visit(this);
                }
                pushListContext(outer);
            }
        }

        @Override
        public void acceptListStringParam(ListStringParamIr list) {
            // Always numbers from 0 and never writes the plain base name, though In also accepts
            // the plain name at index 0.
            for (int i = 0; i < list.size(); i++)
                addNamedValue(PARAM, idxName(list.getDesc().getName(), i), list.get(i).getString());
        }

        @Override
        public void acceptNamedValueMap(NamedValueMapIr map) {
            // Keys and values share one counter starting at 0, in the map's iteration order; each
            // entry writes both key and value, so In reads every pair back with its own key.
            int i = 0;
            for (Map.Entry<LocatedString, LocatedString> e : map.entrySet()) {
                addNamedValue(PARAM, idxName(map.getKeyPrefix(), i), e.getKey().getString());
                addNamedValue(PARAM, idxName(map.getValuePrefix(), i), e.getValue().getString());
                i++;
            }
        }

        @Override
        public void acceptJavaInstanceParams(JavaParamsIr.InstanceParams params) {
            // Each instance param is written under its own name, with no prefix or index.
            for (Map.Entry<LocatedString, LocatedString> e : params.entrySet())
                addNamedValue(PARAM, e.getKey().getString(), e.getValue().getString());
        }

        @Override
        public void acceptModuleMetadataProperties(ModuleMetadataIr.MetaProperties properties) {
            for (Map.Entry<LocatedString, LocatedString> e : properties.entrySet())
                addNamedValue(PROPERTY, e.getKey().getString(), e.getValue().getString());
        }

        @Override
        public <Ir extends IrObj> void acceptObjPtr(ObjPtrIr<Ir> ptr) {
            // An empty pointer writes nothing; without a GUID segment the target is written into
            // the current element, otherwise into a new child that is kept even when empty, which
            // is where In looks for it.
            if (ptr.isEmpty())
                return;
            String name = ptr.getGuidSegment();
            if (name == null)
                ptr.get().visit(this);
            else
                writeElement(ptr.get(), name, true);
        }

        @Override
        public <R extends NamedIrObj, P> void acceptReference(ReferenceIr<R, P> ref) {
            // Both parts are visited; unlike In, which reads the private target only for an
            // unnamed reference, what each part writes depends on its own content.
            ref.refName().visit(this);
            ref.privateRef().visit(this);
        }

        @Override
        public void acceptSchemaFieldType(SchemaFieldTypeIr type) {
            // Mirrors In.acceptSchemaFieldType, so only the parts for the field's data type are
            // written and read back.
            type.dataType().visit(this);
            if (type.getDataType() == null)
                return;
            switch (type.getDataType()) {
            case TUPLE:
                acceptReference(type.tupleSchemaRef());
                break;
            case LIST:
                type.elementType().visit(this);
                break;
            case CAPTURE:
                type.captureName().visit(this);
                break;
            case FUNCTION:
                acceptReference(type.argumentSchemaRef());
                type.returnType().visit(this);
                break;
            default:
                break;
            }
        }

        @Override
        public void acceptAnnotations(AnnotationsIr annotations) {
            // The annotations element is created here rather than through writeElement, so it
            // stays once created; each annotation is written through writeElement, kept even when
            // empty.
            if (annotations.isEmpty() || !transform.shouldOutputObject(annotations))
                return;
            Element elt = Xml.addElement(getParent(), elementName(AnnotationsIr.class));
            pushItemAndElement(annotations, elt);
            for (AnnotationIr item : annotations.annotations())
                writeElement(item, elementName(item.getClass()), true);
            popItemAndElement();
        }

        @Override
        public void acceptApp(AppIr app) {
            // The version goes on the root before any add child is created, matching where In
            // reads it.
            app.version().visit(this);
            boolean modify = MODIFY.equals(getParent().getTagName());
            if (modify)
                pushItemAndElement(app, Xml.addElement(getParent(), ADD));
            for (IrObj child : app.getChildren()) {
                if (child != app.version())
                    child.visit(this);
            }
            if (modify)
                popItemAndElement();
        }

        @Override
        public void acceptBox(BoxIr box) {
            // The layout is written after the box's own content, as gui attributes on the element
            // on top of the stack.
            super.acceptBox(box);
            box.boxLayout().visit(this);
        }

        @Override
        public void acceptBoxLayout(BoxLayoutIr layout) {
            // Each of the four bounds is written separately subject to the transform; In reads any
            // of them only when gui:x is present.
            if (!layout.hasBounds() || !transform.shouldOutputObject(layout))
                return;
            int[] bounds = { layout.getX(), layout.getY(), layout.getWidth(), layout.getHeight() };
            for (int i = 0; i < BOUNDS.length; i++) {
                if (transform.shouldOutputAttribute(BOUNDS[i], currentItem()))
                    getParent().setAttribute(BOUNDS[i], Integer.toString(bounds[i]));
            }
        }

        /**
         * Legacy params are written back as they were read.
         */
        @Override
        protected void acceptBaseOpParams(BaseOpParamsIr params) {
            // Legacy params are appended after the params the attributes wrote, in the name order
            // In stored them in.
            super.acceptBaseOpParams(params);
            for (Map.Entry<String, LocatedString> e : params.getLegacyParams().entrySet())
                addNamedValue(PARAM, e.getKey(), e.getValue().getString());
        }

        @Override
        public void acceptMultiplicity(MultiplicityIr multiplicity) {
            // These four parts are written by their own XML helpers, which are given this writer
            // and so work through its element and item stacks.
            MultiplicityXml.write(this, multiplicity);
        }

        @Override
        public void acceptClusterAware(ClusterAwareIr clusterAware) {
            ClusterAwareXml.write(this, clusterAware);
        }

        @Override
        public void acceptTargetList(TargetListIr targetList) {
            TargetListXml.write(this, targetList);
        }

        @Override
        public void acceptConstants(ConstantsIr constants) {
            ConstantsXml.write(this, constants);
        }
    }
}
