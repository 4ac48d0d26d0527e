/*
 * Reads and writes an operator's parallelism settings: the parallel flag and the parallel-region
 * queue options stay on the operator's own element, while the multiplicity type, parallel count
 * and concrete instances go into a single multiplicity child. When reading without that child, the
 * older data-parallelism, number-threads and key-expression attributes are turned into a type and
 * a count. Writing emits the child only for non-SINGLE types.
 */
package com.melnodor.sb.ir.xml;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.XmlLocation;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

public class MultiplicityXml {

    public static void read(XmlVisitorIr.In in, MultiplicityIr multiplicity) throws StreamBaseException {
        // These settings are read from the operator element before any multiplicity child is
        // pushed, so they never come from inside that child.
        multiplicity.parallel().visit(in);
        multiplicity.parallelRegionQueueDataDistributionPolicy().visit(in);
        multiplicity.parallelRegionQueueInitialBufferSize().visit(in);
        multiplicity.parallelRegionQueueMaxBufferSize().visit(in);
        multiplicity.parallelRegionQueueMaxOutstandingTuples().visit(in);
        multiplicity.parallelRegionQueueMaxProcessingBatchSize().visit(in);
        multiplicity.parallelRegionQueueStorageMethod().visit(in);
        multiplicity.parallelRegionQueueWaitStrategy().visit(in);
        // Throws when more than one multiplicity element is present.
        Element multiplicityElt = getMultiplicityTag(in.getParent());

        if (multiplicityElt != null) {
            XmlLocation.forNode(multiplicityElt);
            in.pushItemAndElement(multiplicity, multiplicityElt);
            multiplicity.multiplicityType().visit(in);
            multiplicity.parallelCount().visit(in);
            multiplicity.concreteInstances().visit(in);
            // For INTERFACE the count is not taken from the file but equals the number of concrete
            // instances: three instances give a count of 3, with a location that spans all three.
            if(multiplicity.multiplicityType().get() == MultiplicityIr.MultiplicityType.INTERFACE) {
                multiplicity.setParallelCount((Loc) Loc.wrap(Integer.valueOf(multiplicity.concreteInstances().size()),
                        Location.superSet(multiplicity.concreteInstances())));
            }
            in.popItemAndElement();
        } else {
            // Fill in multiplicity options

            // Old JXML data parallel settings
            AttrBool oldDataParallel = new AttrBool(new Desc<Boolean>("data-parallelism",  Boolean.valueOf(false)),
                    in.getLocation());

            // Defaults to false when the attribute is missing.
            oldDataParallel.visit(in);     // And extract the boolean value

            // OK, we were real parallel.

            if(multiplicity.parallel().get()) {

                // This used to be dataParallel or not.
                Loc<MultiplicityIr.MultiplicityType> multiplicityType =
                    Loc.wrap(oldDataParallel.get() ? MultiplicityIr.MultiplicityType.CONCRETE : MultiplicityIr.MultiplicityType.SINGLE, oldDataParallel);
                                  
                // With parallel set, data-parallelism true gives CONCRETE and false gives SINGLE,
                // located at the data-parallelism attribute.
                multiplicity.multiplicityType().set(multiplicityType);
                
                
                // The thread count defaults to one.
                AttrString count = new AttrString(new Desc<String>("number-threads",  "1"),
                        multiplicity.parallel());
                // Reads number-threads and falls back to "1" when it is absent.
                count.visit(in);
                multiplicity.parallelCount().set(count);

                // The legacy key expression is read only on the parallel path.
                multiplicity.parallelKey().visit(in);
            }
            // OK, now we were explicitly not parallel
            else {
                // Not parallel: SINGLE with a fixed count of "1", both located at the parallel
                // setting.
                multiplicity.multiplicityType().set(Loc.wrap(MultiplicityIr.MultiplicityType.SINGLE, multiplicity.parallel()));
                multiplicity.parallelCount().set(Loc.wrap("1", multiplicity.parallel()));
                // The legacy thread-count and key attributes are removed from the attribute map
                // without being read, since they do not apply when not parallel.
                in.attrs().remove("number-threads");
                in.attrs().remove("key-expression");
            }
        }
    }

    /**
     * Mirrors read: queue settings on the operator element, then a multiplicity child only when
     * the type is not SINGLE.
     */
    public static void write(XmlVisitorIr.Out out,
            MultiplicityIr multiplicity) {
        multiplicity.parallel().visit(out);
        multiplicity.parallelRegionQueueDataDistributionPolicy().visit(out);
        multiplicity.parallelRegionQueueInitialBufferSize().visit(out);
        multiplicity.parallelRegionQueueMaxBufferSize().visit(out);
        multiplicity.parallelRegionQueueMaxOutstandingTuples().visit(out);
        multiplicity.parallelRegionQueueMaxProcessingBatchSize().visit(out);
        multiplicity.parallelRegionQueueStorageMethod().visit(out);
        multiplicity.parallelRegionQueueWaitStrategy().visit(out);

        MultiplicityIr.MultiplicityType type = multiplicity.multiplicityType().get();

        if(type != MultiplicityIr.MultiplicityType.SINGLE) {
            Element parent = out.getParent();
            Element multiplicityElt = parent.getOwnerDocument().createElement("multiplicity");
            out.pushItemAndElement(multiplicity, multiplicityElt);
            multiplicity.multiplicityType().visit(out);
            // Only the value that read keeps is written: the count for CONCRETE, the instance list
            // for INTERFACE, whose count read rebuilds from that list.
            if(type == MultiplicityIr.MultiplicityType.CONCRETE) {
                multiplicity.parallelCount().visit(out);                
            } else if(type == MultiplicityIr.MultiplicityType.INTERFACE) {
                multiplicity.concreteInstances().visit(out);                
            }
            out.popItemAndElement();
            // As with the clusteraware element, an existing multiplicity child is kept and the new
            // one is dropped; with assertions enabled, both must serialize identically.
            List<Element> multiplicityElements = Xml.findAllElements(parent, "multiplicity");
            if(multiplicityElements.isEmpty()) {
                parent.appendChild(multiplicityElt);
            } else {
                Element existing = multiplicityElements.get(0);
                assert(Xml.serialize(existing).equals(Xml.serialize(multiplicityElt)));
            }
        }        
    }

    /**
     * Returns null for no multiplicity child, the child when there is exactly one, and otherwise
     * throws at the location of the second.
     */
    private static Element getMultiplicityTag(Element element) throws StreamBaseException {
        Element multiplicity = null;
        Iterator<Element> it = Xml.elements(element, "multiplicity");
        if (it.hasNext()) {
            multiplicity = it.next();
            if (it.hasNext()) {
                throw new StreamBaseException(
                        XmlLocation.forNode(it.next()),
                        "Multiple multiplicity definitions");
            }
        }
        return multiplicity;
    }
}
